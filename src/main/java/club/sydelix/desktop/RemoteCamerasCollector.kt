package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object RemoteCamerasCollector : FlowCollector<Map<String, Boolean>> {
    /**
     * Stores each map as-is, so an empty map clears previous entries.
     */
    override suspend fun emit(value: Map<String, Boolean>) {
        UiState.groupRemoteCameras = value
    }
}
