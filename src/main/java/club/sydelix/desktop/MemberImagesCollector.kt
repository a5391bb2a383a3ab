/*
 * Stores each emitted string-to-string map in UiState.groupMemberImages whole, replacing rather
 * than merging the earlier map.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [GroupCallManager.memberImages] into UiState. */
internal object MemberImagesCollector : FlowCollector<Map<String, String>> {
    override suspend fun emit(value: Map<String, String>) {
        UiState.groupMemberImages = value
    }
}
