/*
 * Copies one-to-one and group remote mute state from collected flows into UiState.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

object RemoteMutedCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.callRemoteMuted = value
    }
}

/**
 * Each emitted set replaces groupRemoteMuted whole rather than merging, so an empty set leaves it
 * empty.
 */
internal object GroupRemoteMutedCollector : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        UiState.groupRemoteMuted = value
    }
}
