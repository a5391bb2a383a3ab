package club.sydelix.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import club.sydelix.shared.ChatManager
import club.sydelix.shared.FriendManager
import club.sydelix.shared.GroupManager
import club.sydelix.shared.PeersApi
import club.sydelix.shared.PendingInvites

private fun unfriendPeer(peerId: String, onClose: () -> Unit, confirm: MutableState<String?>) {
    // Dismisses the confirmation prompt before the action runs and the dialog closes.
    confirm.value = null
    FriendManager.unfriend(peerId)
    onClose()
}

private fun clearChatHistory(peerId: String, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null
    ChatManager.clearChatHistory(peerId)
    UiState.showToast("Chat history cleared")
    onClose()
}

private fun reportAndClose(peerId: String, onClose: () -> Unit, confirm: MutableState<String?>, reason: String) {
    confirm.value = null
    UiState.reportPeer(peerId, reason)
    onClose()
}

@Composable
private fun profileDialogUpdate(peerId: String, fromChat: Boolean, onClose: () -> Unit, preview: Boolean) {
    ProfileDialog(peerId, fromChat, onClose, preview)
}

@Composable
private fun reportDialogUpdate(name: String, onCancel: () -> Unit, onReport: (String) -> Unit) {
    ReportDialog(name, onCancel, onReport)
}

@Composable
private fun reportChipUpdate(title: String, icon: ImageVector, onClick: () -> Unit) {
    ReportChip(
        title = title,
        icon = icon,
        onClick = onClick,
    )
}

private fun inviteMembers(groupId: Int, name: String, sel: List<PeersApi.PeerProfile>, unused: String) {
    GroupManager.inviteMore(groupId, name, sel)
}

@Composable
private fun groupProfileDialogUpdate(groupId: Int, fromChat: Boolean, onClose: () -> Unit) {
    GroupProfileDialog(groupId, fromChat, onClose)
}

@Composable
private fun groupMuteBell(g: GroupItem) {
    MuteBell(g.key, SurfaceInk.accent(BrandTheme.palette(g.systemId).green, BrandTheme.palette(g.systemId).light)) }

private fun limitAboutDraft(aboutDraft: MutableState<String>, v: String) {
    // Input over 256 characters is cut to its first 256, and a toast is shown. A 300-character
    // paste keeps 256. Exactly 256 passes with no toast.
    if (v.length > 256) UiState.showToast("The description is limited to 256 characters/signs")
    aboutDraft.value = v.take(256)
}

private fun saveAbout(groupId: Int, editingAbout: MutableState<Boolean>, aboutDraft: MutableState<String>) {
    editingAbout.value = false
    GroupManager.updateAbout(groupId, aboutDraft.value)
}

private fun startEditingAbout(aboutUs: String, aboutDraft: MutableState<String>, editingAbout: MutableState<Boolean>) {
    // Seeds the draft with the saved text, so editing starts from the current description.
    aboutDraft.value = aboutUs
    editingAbout.value = true
}

@Composable
private fun videoCallButton(onClose: () -> Unit, groupId: Int, name: String) {
    ProfileActionButton(Icons.Filled.Videocam, "Video call", Brand.green) {
        onClose()
        // The third argument selects video: true here, false for the audio button.
        UiState.startGroupCall(groupId, name, true)
    }
}

@Composable
private fun audioCallButton(onClose: () -> Unit, groupId: Int, name: String) {
    ProfileActionButton(Icons.Filled.Call, "Audio call", Brand.green) {
        onClose()
        UiState.startGroupCall(groupId, name, false)
    }
}

// Toggles the armed row: an armed member is disarmed, any other becomes the armed one.
private fun setArmedOrClear(armed: Boolean, m: PeersApi.PeerProfile, armedMember: MutableState<String?>) {
    armedMember.value = if (armed) null else m.uuid
}

private fun resendInvite(m: PeersApi.PeerProfile, confirm: MutableState<String?>) {
    // The pending confirmation is keyed as "resend:" plus the member uuid. Setting it to null
    // elsewhere dismisses it.
    confirm.value = "resend:" + m.uuid
}

/**
 * The armed row is cleared first, so no row stays armed after its member is gone.
 */
private fun removeInvitee(isPending: Boolean, groupId: Int, profile: PeersApi.GroupProfile?, m: PeersApi.PeerProfile, name: String, armedMember: MutableState<String?>, pendingInvitees: MutableState<List<PeersApi.PeerProfile>>, members: MutableState<List<PeersApi.PeerProfile>>) {
    armedMember.value = null
    if (isPending) {
        // Not here yet: void the invite itself and drop the row locally.
        PendingInvites.remove(groupId, profile?.systemId, m.uuid)
        // Matching is by uuid, so every row with that uuid is removed from the local list.
        pendingInvitees.value = pendingInvitees.value.filterNot { it.uuid == m.uuid }
    } else {
        // The member row leaves the local list before GroupManager.removeMember is called.
        members.value = members.value.filterNot { it.uuid == m.uuid }
        GroupManager.removeMember(groupId, name, m.uuid, m.name)
    }
}
