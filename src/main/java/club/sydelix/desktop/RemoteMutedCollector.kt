package club.sydelix.desktop

/**
 * No state of its own; each emit overwrites UiState.callRemoteMuted.
 */
object RemoteMutedCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.callRemoteMuted = value
    }
}
