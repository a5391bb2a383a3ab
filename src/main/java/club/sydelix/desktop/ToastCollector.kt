package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each emitted message to [UiState.showToast].
 */
internal object ToastCollector : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Nothing is filtered here, so repeated messages are each shown.
        UiState.showToast(value)
    }
}
