package club.sydelix.desktop

import club.sydelix.shared.DesktopPlatform
import club.sydelix.shared.Identity
import club.sydelix.shared.Log
import club.sydelix.shared.PeersApi

import java.awt.Desktop
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.scale.AWTUtil

/**
 * Profile-video helpers (JCodec): pick a clip, validate (MP4, ≤10 s, ≤15 MB) and grab a
 * JPEG cover, and play a stored video via the OS player.
 */
object ProfileVideo {
    private const val TAG = "ProfileVideo"
    const val MAX_SECONDS = 10.0
    const val MAX_BYTES = 15L * 1024 * 1024

    val videoExtensions = setOf("mp4", "m4v", "mov")

    /** What a picked file is carrying, in a form the uploader can put straight in a profile. */
    data class Prepared(val videoBase64: String, val coverBase64: String)

    /** Whether [f] is a video we accept as a profile video (by extension). */
    fun isVideo(f: File): Boolean = f.extension.lowercase() in videoExtensions

    /**
     * Validate [file] and build the upload bytes. Returns either the prepared pair or a
     * user-facing reject reason (never throws). Length is read with JCodec's own demuxer.
     */
    fun prepare(file: File): Pair<Prepared?, String?> {
        if (!isVideo(file)) return null to "Choose an MP4 video"
        // Checked before any parsing, so oversized files are never opened; the limit is 15,728,640
        // bytes.
        if (file.length() > MAX_BYTES) return null to "The video is too large (max 15 MB)"
        // Null covers both an unparsable file and one with no video track.
        val dur = durationSeconds(file) ?: return null to "Couldn't read that video"
        // Allows half a second of slack over the limit, so a clip reporting 10.4 s still passes.
        if (dur > MAX_SECONDS + 0.5) return null to "Choose a video of at most 10 seconds"
        // The cover frame is taken at half the duration but never later than 0.5 s: an 8 s clip
        // gives 0.5 s, a 0.6 s clip gives 0.3 s.
        val cover = poster(file, (dur / 2).coerceAtMost(0.5)) ?: return null to "Couldn't process that video"
        // The whole file is held in memory and Base64 adds about a third, so a 15 MB clip becomes
        // roughly 20 MB of text.
        return Prepared(
            videoBase64 = Base64.getEncoder().encodeToString(file.readBytes()),
            coverBase64 = Media.toPeerJpegBase64(cover, 640, 0.7f),
        ) to null
    }

    /** Duration in seconds via JCodec's demuxer (the MP4 track's meta total duration), or null. */
    fun durationSeconds(file: File): Double? = runCatching {
        // The channel is closed even when the demuxer throws.
        NIOUtils.readableChannel(file).use { ch ->
            MP4Demuxer.createMP4Demuxer(ch).videoTracks.firstOrNull()?.meta?.totalDuration
        }
    }.onFailure { Log.w(TAG, "duration: ${it.message}") }.getOrNull()

    /** Extract a single frame near [atSeconds] as an AWT image (null if unreadable). */
    fun poster(file: File, atSeconds: Double): BufferedImage? = runCatching {
        NIOUtils.readableChannel(file).use { ch ->
            val grab = FrameGrab.createFrameGrab(ch)
            grab.seekToSecondPrecise(atSeconds)
            AWTUtil.toBufferedImage(grab.nativeFrame)
        }
    }.recoverCatching {
        // Fall back to the first frame if the seek or grab fails.
        AWTUtil.toBufferedImage(FrameGrab.getFrameFromFile(file, 0))
    }.onFailure { Log.w(TAG, "poster: ${it.message}") }.getOrNull()

    /** Fetch a profile video and open it in the OS player. */
    suspend fun play(peerId: String, orderNo: Int) {
        val b64 = withContext(Dispatchers.IO) {
            PeersApi.getAdditionalVideo(peerId, orderNo, Identity.peerId())
        }
        if (b64 == null) { UiState.showToast("Video not available"); return }
        withContext(Dispatchers.IO) {
            // Decode errors and platforms without desktop open support end in the toast instead of
            // propagating.
            runCatching {
                // The name depends only on the peer prefix and slot, so replaying the same video
                // overwrites its earlier cache file.
                val out = File(DesktopPlatform.cacheDir, "profile-video-${peerId.take(8)}-$orderNo.mp4")
                out.writeBytes(Base64.getDecoder().decode(b64))
                Desktop.getDesktop().open(out)
            }.onFailure {
                Log.w(TAG, "play: ${it.message}")
                UiState.showToast("Couldn't open the video")
            }
        }
    }
}
