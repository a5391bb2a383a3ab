/*
 * Stores the entry's group in leaveCandidate; a friend entry fails the cast.
 */
package club.sydelix.desktop

internal class LeaveGroupRequest(private val e: Entry, private val leaveCandidate: androidx.compose.runtime.MutableState<GroupItem?>): () -> Unit {
    override operator fun invoke() {
        leaveCandidate.value = (e as Entry.Group).g
    }
}
