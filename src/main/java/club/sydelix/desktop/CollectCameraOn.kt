package club.sydelix.desktop

/**
 * Returns only when cameraOn completes; cancel the launching coroutine to stop mirroring.
 */
suspend fun collectCameraOn() { club.sydelix.shared.CallManager.cameraOn.collect { UiState.callCameraOn = it } }
