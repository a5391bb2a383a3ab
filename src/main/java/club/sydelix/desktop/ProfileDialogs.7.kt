package club.sydelix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import club.sydelix.shared.PeersApi
import club.sydelix.shared.PendingInvites
import java.util.HashSet

private fun groupProfileDialogLambda16(aboutDraft: MutableState<String>, s: String) {
    aboutDraft.value = s
}

private fun groupProfileDialogLambda18(armedMember: MutableState<String>): String {
    return armedMember.value
}

private fun groupProfileDialogLambda19(armedMember: MutableState<String>, s: String) {
    armedMember.value = s
}

private fun groupProfileDialogLambda21(pendingInvitees: MutableState<List<PeersApi.PeerProfile>>): List<PeersApi.PeerProfile> {
    return pendingInvitees.value
}

private fun groupProfileDialogLambda22(pendingInvitees: MutableState<List<PeersApi.PeerProfile>>, list: List<PeersApi.PeerProfile>) {
    pendingInvitees.value = list
}

// Admin first, then members by name, case-insensitively.
fun groupProfileDialogSorted(adminUuid: String, list: List<PeersApi.PeerProfile>): List<PeersApi.PeerProfile> {
    // A descending sort on the Boolean puts true, the admin, ahead of false. The sort is stable,
    // so names that are equal after lowercasing keep their input order.
    return list.sortedWith(
        compareByDescending<PeersApi.PeerProfile> { it.uuid == adminUuid }
            .thenBy { it.name.lowercase() }
    )
}

fun groupProfileDialogRefreshPending(groupId: Int, profile: PeersApi.GroupProfile?, pendingInvitees: MutableState<List<PeersApi.PeerProfile>>, present: List<PeersApi.PeerProfile>) {
    // Pruning runs before the read so that invitees already in the present member list are dropped
    // and never shown as pending. Duplicate uuids collapse in the set. With no profile, both calls
    // get a null systemId.
    PendingInvites.prune(groupId, profile?.systemId, present.mapTo(HashSet()) { it.uuid })
    groupProfileDialogLambda22(pendingInvitees, PendingInvites.pending(groupId, profile?.systemId))
}

private fun muteBellLambda0(muted: State<Set<String>>): Set<String> {
    return muted.value
}

@Composable
private fun profileDialogLambda27(
    friend: FriendItem,
    confirm: MutableState<String>,
    peerId: String,
) {
    Box(Modifier, contentAlignment = Alignment.TopStart) {
        // Unfriend icon, with the mute bell stacked below it.
        Icon(
            Icons.Filled.Favorite,
            contentDescription = "Unfriend",
            tint = Color(0xFFFF3B30),
            modifier = Modifier.size(26.dp).plainClickable { confirm.value = "unfriend" }
        )
        // The bell's accent follows this friend's systemId palette.
        val fp = BrandTheme.palette(friend.systemId)
        // The heart icon is 26dp tall, so a 34dp offset leaves an 8dp gap above the bell.
        Box(Modifier.align(Alignment.TopCenter).offset(y = 34.dp)) {
            MuteBell(peerId, SurfaceInk.accent(fp.base, fp.light))
        }
    }
}
