package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [GroupCallManager.minimized] into UiState. */
internal object MinimizedCollector : FlowCollector<Boolean> {
    /**
     * Each emission overwrites the flag; equal repeated values are written again.
     */
    override suspend fun emit(value: Boolean) {
        UiState.groupMinimized = value
    }
}
