package club.sydelix.shared

import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** The cameras webrtc-java sees, and opening one as a capture source. */
object Cameras {
    private const val TAG = "Cameras"
    /** A camera that has not started after this long is given up. */
    private const val OPEN_TIMEOUT_S = 5L

    /** A started camera; whoever opened it stops and disposes [source]. */
    class Opened(val source: VideoDeviceSource, val name: String)

    fun names(): List<String> = runCatching { MediaDevices.getVideoCaptureDevices().map { it.name } }
        .onFailure { Log.w(TAG, "cannot list cameras: $it") }.getOrDefault(emptyList())

    /**
     * Starts the camera named [name] (null: the first one) at [width]x[height]; null when there is no
     * such camera or it does not start in time (the log says which).
     */
    fun open(name: String?, width: Int, height: Int): Opened? {
        val devices = runCatching { MediaDevices.getVideoCaptureDevices() }.getOrDefault(emptyList())
        val device = devices.firstOrNull { name == null || it.name == name } ?: run {
            Log.w(TAG, if (devices.isEmpty()) "no camera found" else "no camera named \"$name\"")
            return null
        }
        // A camera that hangs in start() must not hang the caller: it is waited for on its own thread.
        val worker = Executors.newSingleThreadExecutor { Thread(it, "camera-open").apply { isDaemon = true } }
        val pending = worker.submit<VideoDeviceSource> {
            VideoDeviceSource().apply {
                setVideoCaptureDevice(device)
                setVideoCaptureCapability(VideoCaptureCapability(width, height, 30))
                start()
            }
        }
        worker.shutdown()
        return try {
            Opened(pending.get(OPEN_TIMEOUT_S, TimeUnit.SECONDS), device.name)
        } catch (e: TimeoutException) {
            Log.w(TAG, "camera \"${device.name}\" did not start within $OPEN_TIMEOUT_S s")
            // Released once it does start.
            Thread { runCatching { pending.get().run { stop(); dispose() } } }.apply { isDaemon = true }.start()
            null
        } catch (e: Exception) {
            Log.w(TAG, "camera \"${device.name}\" failed to start: ${e.cause ?: e}")
            null
        }
    }
}
