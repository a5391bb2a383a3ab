/*
 * Writes each collected Boolean into UiState.callRemoteCameraOn, overwriting the previous value.
 */
package club.sydelix.desktop

object RemoteCameraOnCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.callRemoteCameraOn = value
    }
}
