/*
 * Writes each collected Boolean straight into UiState.callCameraOn, replacing the last value.
 */
package club.sydelix.desktop

object CameraOnCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.callCameraOn = value
    }
}
