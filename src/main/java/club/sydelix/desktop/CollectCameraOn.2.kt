package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

internal suspend fun collectCameraOn() {
    // Suspends until the flow completes or this coroutine is cancelled.
    GroupCallManager.cameraOn.collect(CameraOnCollector)
}
