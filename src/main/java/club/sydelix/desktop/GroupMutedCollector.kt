/*
 * Copies each muted flag the flow emits into UiState.groupMuted, so the latest emission wins.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [GroupCallManager.muted] into UiState. */
internal object GroupMutedCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        UiState.groupMuted = value
    }
}
