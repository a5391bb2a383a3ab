/*
 * Stores each emitted map in UiState.groupMemberNames whole, so an empty map clears all earlier
 * entries.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [GroupCallManager.memberNames] into UiState. */
internal object MemberNamesCollector : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        UiState.groupMemberNames = value
    }
}
