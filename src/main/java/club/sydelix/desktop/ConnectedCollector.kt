/*
 * Writes each set of ids the flow emits into UiState.groupConnected, replacing the earlier set.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [GroupCallManager.connectedIds] into UiState. */
internal object ConnectedCollector : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        UiState.groupConnected = value
    }
}
