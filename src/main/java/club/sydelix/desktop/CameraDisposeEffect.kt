/*
 * Starts a new thread that stops the camera when the composition disposes this effect, so dispose
 * returns at once.
 */
package club.sydelix.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class CameraDisposeEffect(
    private val camera: Camera,
) : DisposableEffectResult {
    override fun dispose() {
        Thread(CameraStopTask(camera)).start()
    }
}
