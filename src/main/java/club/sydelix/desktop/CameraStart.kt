package club.sydelix.desktop

import androidx.compose.runtime.MutableState

/** Stops any running capture, then starts the camera with the selected name. */
internal suspend fun startCamera(
    camera: Camera,
    cameraName: MutableState<String>,
): Boolean {
    // start runs only after stop has returned, never alongside it.
    camera.stop()
    return camera.start(cameraName.value)
}
