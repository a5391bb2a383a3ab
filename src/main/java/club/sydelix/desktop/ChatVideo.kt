package club.sydelix.desktop

import club.sydelix.shared.DesktopPlatform
import club.sydelix.shared.Identity
import club.sydelix.shared.Log
import club.sydelix.shared.PeersApi
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop-side cache and on-demand playback of chat-video posters and full
 * files. A poster is fetched when it is not cached yet; the full file is
 * fetched when it is missing or empty. Cache lives in `cacheDir/videos/`.
 */
object ChatVideo {
    private const val TAG = "ChatVideo"

    /**
     * A getter, so every access recreates the directory if it was deleted.
     */
    private val dir: File get() = File(DesktopPlatform.cacheDir, "videos").apply { mkdirs() }
    internal fun posterFile(id: String): File = cacheEntry("$id.jpg")
    internal fun videoFile(id: String): File = cacheEntry("$id.mp4")

    private fun cacheEntry(name: String): File {
        val base = dir
        val entry = File(base, name)
        val basePath = base.canonicalFile.toPath()
        val entryPath = entry.canonicalFile.toPath()
        // Canonical paths resolve ".." and separators, so an id pointing outside videos/ or at the
        // directory itself throws here; callers' runCatching then turns that into null.
        require(entryPath != basePath && entryPath.startsWith(basePath)) { "invalid video id" }
        return entry
    }

    suspend fun poster(videoId: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val f = posterFile(videoId)
            if (!f.exists()) {
                // With no cover, nothing is written, so a later call asks the server again.
                val jpeg = PeersApi.getChatVideoCover(videoId, Identity.peerId()) ?: return@runCatching null
                f.writeBytes(java.util.Base64.getDecoder().decode(jpeg))
            }
            java.util.Base64.getEncoder().encodeToString(f.readBytes())
        }.onFailure { Log.w(TAG, "poster: ${it.message}") }.getOrNull()
    }

    suspend fun file(videoId: String): File? = withContext(Dispatchers.IO) {
        runCatching {
            val f = videoFile(videoId)
            // A zero-length file is fetched again as well as a missing one.
            if (!f.exists() || f.length() == 0L) {
                val b64 = PeersApi.getChatVideo(videoId, Identity.peerId()).getOrThrow()
                f.writeBytes(java.util.Base64.getDecoder().decode(b64))
            }
            f
        }.onFailure { Log.w(TAG, "file: ${it.message}") }.getOrNull()
    }

    /** Opens the video file, fetching it if needed, in the OS default
     *  application. Returns true when opening did not throw. */
    suspend fun play(videoId: String): Boolean {
        val f = file(videoId) ?: return false
        return withContext(Dispatchers.IO) {
            // Unsupported Desktop or no associated application throws, giving false.
            runCatching { Desktop.getDesktop().open(f); true }.getOrDefault(false)
        }
    }
}
