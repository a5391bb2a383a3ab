package club.sydelix.desktop

import club.sydelix.shared.Cameras
import club.sydelix.shared.Log
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.awt.image.BufferedImage

/**
 * Thin wrapper over VideoDeviceSource. start(name) opens the camera named
 * `name`, or the default one when the name is empty. Frames arrive as
 * VideoFrame (I420 buffers); only every third frame is converted to a
 * BufferedImage.
 *
 * latest holds the most recently converted BufferedImage.
 */
class Camera {
    private var factory: PeerConnectionFactory? = null
    private var adm: HeadlessAudioDeviceModule? = null
    private var source: VideoDeviceSource? = null
    private var track: VideoTrack? = null
    private var sink: VideoTrackSink? = null

    @Volatile
    var latest: BufferedImage? = null
        private set

    @Volatile
    private var counter = 0

    fun names(): List<String> = Cameras.names()

    /** Opens the camera. start("") (default param) = default camera.
     *  Returns true if a camera was opened, false if none/failed. */
    fun start(name: String = ""): Boolean = try {
        // An empty name becomes null, which asks Cameras.open for the default camera; a null
        // result means no camera could be opened.
        val opened = Cameras.open(name.ifEmpty { null }, 1280, 640)
        if (opened == null) {
            false
        } else {
            source = opened.source
            val a = HeadlessAudioDeviceModule()
            adm = a
            val f = PeerConnectionFactory(a)
            factory = f
            val t = f.createVideoTrack("photo", opened.source)
            track = t
            // Frames 0, 3, 6 and so on are converted and the rest dropped, cutting conversion work
            // to a third.
            val s = VideoTrackSink { frame ->
                val c = counter++
                // A dropped frame is released here; a converted one is released by i420ToRgb.
                if (c % 3 != 0) frame.release()
                if (c % 3 != 0) return@VideoTrackSink
                // A failed conversion keeps the previous latest image.
                try {
                    latest = i420ToRgb(frame)
                } catch (e: Throwable) {
                    Log.w(TAG, "frame conversion failed: ${e.message}")
                }
            }
            sink = s
            t.addSink(s)
            true
        }
    } catch (e: Throwable) {
        Log.w(TAG, "camera start failed: $e")
        false
    }

    /** Stops the camera and frees native resources. Idempotent. */
    fun stop() {
        // Each release is guarded on its own so one failure does not skip the rest; the sink goes
        // first so no frame arrives during disposal, the factory last.
        try {
            sink?.let { s -> track?.removeSink(s) }
        } catch (_: Throwable) {
        }
        sink = null
        try {
            source?.stop()
        } catch (_: Throwable) {
        }
        try {
            source?.dispose()
        } catch (_: Throwable) {
        }
        source = null
        try {
            track?.dispose()
        } catch (_: Throwable) {
        }
        track = null
        try {
            adm?.dispose()
        } catch (_: Throwable) {
        }
        adm = null
        try {
            factory?.dispose()
        } catch (_: Throwable) {
        }
        factory = null
        latest = null
    }

    private companion object {
        const val TAG = "Camera"
    }
}
