/*
 * Feeds the one-to-one and group camera flows into UiState through singleton collector objects.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

suspend fun collectCameraOn() { club.sydelix.shared.CallManager.cameraOn.collect(CameraOnCollector) }

internal suspend fun collectGroupCameraOn() {
    GroupCallManager.cameraOn.collect(GroupCameraOnCollector)
}
