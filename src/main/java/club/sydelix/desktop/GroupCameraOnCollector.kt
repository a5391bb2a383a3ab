/*
 * Writes each collected Boolean into UiState.groupCameraOn; the object itself holds no state.
 */
package club.sydelix.desktop

object GroupCameraOnCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.groupCameraOn = value
    }
}
