/*
 * Collects changed group ids from a flow; only its own group's id triggers a member fetch, whose
 * sorted result replaces the members state and is passed on to refresh the pending invitees.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableState
import club.sydelix.shared.PeersApi
import kotlinx.coroutines.flow.FlowCollector

/** Reloads a group's members and pending invitees when that group is reported as changed. */
internal class GroupProfileCollector(
    private val groupId: Int,
    private val me: String,
    private val adminUuid: String,
    private val membersState: MutableState<List<PeersApi.PeerProfile>>,
    private val profile: PeersApi.GroupProfile?,
    private val pendingInviteesState: MutableState<List<PeersApi.PeerProfile>>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value != groupId) return
        // A failed fetch returns early and leaves both states as they were.
        val fresh = PeersApi.getGroupMembers(me, groupId).getOrNull() ?: return
        membersState.value = groupProfileDialogSorted(adminUuid, fresh)
        groupProfileDialogRefreshPending(groupId, profile, pendingInviteesState, fresh)
    }
}
