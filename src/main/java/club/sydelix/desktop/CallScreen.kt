package club.sydelix.desktop

import club.sydelix.shared.Cameras

/** Camera names for the camera picker. */
private suspend fun cameraPickerNames(): List<String> = Cameras.names()
