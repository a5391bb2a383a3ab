package club.sydelix.desktop

/** Stops the camera; run on its own thread when the dialog is disposed. */
internal class CameraStopTask(
    private val camera: Camera,
) : Runnable {
    override fun run() {
        // An exception here ends only this worker thread, after dispose has returned.
        camera.stop()
    }
}
