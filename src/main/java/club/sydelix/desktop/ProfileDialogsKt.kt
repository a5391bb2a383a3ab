package club.sydelix.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.MutableState
import club.sydelix.shared.ChatManager
import club.sydelix.shared.GroupManager
import club.sydelix.shared.PeersApi

private fun resendInviteAction(profile: PeersApi.GroupProfile?, confirm: MutableState<String?>, uuid: String) {
    // Clearing the confirmation first, as every action here does, closes the prompt even if the
    // manager call throws. A null profile sends nothing and shows no toast.
    confirm.value = null
    if (profile != null) {
        GroupManager.resendInvite(profile, uuid)
        UiState.showToast("Invite resent", Icons.Filled.Groups)
    }
}

private fun deleteGroupAction(onClose: () -> Unit, groupId: Int, confirm: MutableState<String?>) {
    confirm.value = null
    // Delete and leave close the dialog before the manager call; the clear actions close it after.
    onClose.invoke()
    GroupManager.delete(groupId)
}

private fun clearHistoryAction(groupId: Int, name: String, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null
    ChatManager.clearGroupHistory(groupId, name)
    onClose.invoke()
}

private fun clearOwnMessagesAction(groupId: Int, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null
    ChatManager.clearOwnGroupMessages(groupId)
    onClose.invoke()
}

private fun leaveGroupAction(onClose: () -> Unit, groupId: Int, confirm: MutableState<String?>) {
    confirm.value = null
    onClose.invoke()
    GroupManager.leave(groupId)
}
