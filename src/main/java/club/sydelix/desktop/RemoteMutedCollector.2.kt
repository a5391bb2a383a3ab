package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object RemoteMutedCollector : FlowCollector<Set<String>> {
    /**
     * Stores each set as-is, so an empty set clears previous entries.
     */
    override suspend fun emit(value: Set<String>) {
        UiState.groupRemoteMuted = value
    }
}
