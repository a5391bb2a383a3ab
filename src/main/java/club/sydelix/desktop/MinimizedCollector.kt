package club.sydelix.desktop

/**
 * Stateless, so this one instance can be passed to any number of collect calls.
 */
object MinimizedCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.callMinimized = value
    }
}
