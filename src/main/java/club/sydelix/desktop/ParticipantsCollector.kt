/*
 * Replaces UiState.groupParticipants with each emitted list, so its order and any duplicates pass
 * through unchanged.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [GroupCallManager.participants] into UiState. */
internal object ParticipantsCollector : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        UiState.groupParticipants = value
    }
}
