/*
 * Mirrors minimized flags into UiState: one collector sets callMinimized, the other
 * groupMinimized, and both simply overwrite the field on each emitted Boolean.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

object MinimizedCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.callMinimized = value
    }
}

/** Mirrors [GroupCallManager.minimized] into UiState. */
internal object GroupMinimizedCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        UiState.groupMinimized = value
    }
}
