/*
 * Keeps chat-video posters and full video files in a videos folder under the desktop cache
 * directory, fetching them from PeersApi as Base64 and decoding them before writing. ChatVideoTile
 * drives it: once an upload stops pending, it loads the poster through ChatVideo.poster, and a
 * click runs ChatVideo.play, which gets the file and opens it in the system application. The
 * poster and file fetches run on the IO dispatcher and turn failures into a logged warning and a
 * null result. The tile's opening flag stops overlapping open attempts.
 */
package club.sydelix.desktop

import club.sydelix.shared.DesktopPlatform
import club.sydelix.shared.Identity
import club.sydelix.shared.Log
import club.sydelix.shared.PeersApi
import java.awt.Desktop
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Desktop-side cache and on-demand playback of chat-video posters and full
 * files. A poster is fetched when it is not cached yet; the full file is
 * fetched when it is missing or empty. Cache lives in `cacheDir/videos/`.
 */
object ChatVideo {
    private const val TAG = "ChatVideo"

    /**
     * The getter rebuilds the folder and calls mkdirs on every access, so a deleted cache folder
     * is recreated; the mkdirs result is ignored.
     */
    private val dir: File get() = File(DesktopPlatform.cacheDir, "videos").apply { mkdirs() }
    internal fun posterFile(id: String): File = cacheEntry("$id.jpg")
    internal fun videoFile(id: String): File = cacheEntry("$id.mp4")

    /**
     * Both paths are canonicalized, which resolves ".." and links, and the entry must lie strictly
     * below the base. For example, id "../x" gives "../x.jpg", which resolves outside videos. It
     * then fails require with IllegalArgumentException, which the runCatching in poster and file
     * turns into null.
     */
    private fun cacheEntry(name: String): File {
        val base = dir
        val entry = File(base, name)
        val basePath = base.canonicalFile.toPath()
        val entryPath = entry.canonicalFile.toPath()
        require(entryPath != basePath && entryPath.startsWith(basePath)) { "invalid video id" }
        return entry
    }

    /**
     * Returns the poster as Base64 text, read from disk once cached. Only existence is checked
     * here, while file() also refetches a zero-length file.
     */
    suspend fun poster(videoId: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val f = posterFile(videoId)
            if (!f.exists()) {
                // A null cover exits the lambda with a null result rather than a failure, so
                // nothing is written or logged.
                val jpeg = PeersApi.getChatVideoCover(videoId, Identity.peerId()) ?: return@runCatching null
                f.writeBytes(java.util.Base64.getDecoder().decode(jpeg))
            }
            java.util.Base64.getEncoder().encodeToString(f.readBytes())
        }.onFailure { Log.w(TAG, "poster: ${it.message}") }.getOrNull()
    }

    /**
     * getOrThrow turns a failed API Result into an exception, which runCatching logs and maps to
     * null.
     */
    suspend fun file(videoId: String): File? = withContext(Dispatchers.IO) {
        runCatching {
            val f = videoFile(videoId)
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
        // The fetch runs first in file's own IO context. Desktop.open throws when no application
        // or desktop support is available, and that becomes false.
        val f = file(videoId) ?: return false
        return withContext(Dispatchers.IO) {
            runCatching { Desktop.getDesktop().open(f); true }.getOrDefault(false)
        }
    }
}

/** A chat video rendered in the timeline as a poster frame with a
 *  play affordance. Clicking the tile opens the video through
 *  [ChatVideo.play]; the poster frame is loaded through [ChatVideo.poster]
 *  once the upload is no longer pending. */
@Composable
internal fun ChatVideoTile(videoId: String, pending: Boolean) {
    // The scope follows the composition, so a running play coroutine is cancelled when the tile
    // leaves.
    val scope = rememberCoroutineScope()
    // Keyed on videoId, so a different video starts with no poster and opening reset.
    var posterB64 by remember(videoId) { mutableStateOf<String?>(null) }
    var opening by remember(videoId) { mutableStateOf(false) }
    // Restarts when pending turns false, so the poster is fetched only after upload. A null result
    // keeps the placeholder.
    LaunchedEffect(videoId, pending) {
        if (!pending) posterB64 = ChatVideo.poster(videoId)
    }
    val poster = rememberBase64Image(posterB64)
    val ready = !pending
    // Without a poster, width 320 dp and ratio 16:9 give a 320 × 180 dp placeholder. With one, the
    // image sets the height.
    Box(
        Modifier.padding(bottom = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.Black.copy(alpha = 0.35f))
            .then(
                if (poster != null) Modifier.widthIn(max = 320.dp)
                else Modifier.width(320.dp).aspectRatio(16f / 9f)
            )
            .plainClickable {
                // Ignore clicks while uploading or while a previous open is still running.
                if (ready && !opening) {
                    // Set before launching, so a second click during the fetch is ignored.
                    opening = true
                    scope.launch {
                        if (!ChatVideo.play(videoId)) {
                            UiState.showToast("Video not available")
                        }
                        // Reset whether play succeeded or not, so the tile becomes clickable
                        // again.
                        opening = false
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        poster?.let {
            Image(it, contentDescription = null, contentScale = ContentScale.FillWidth)
        }
        when {
            // Pending wins over opening, and the spinner shows only while an open is running.
            pending ->
                Text("Uploading…", color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
            opening ->
                CircularProgressIndicator(
                    Modifier.size(34.dp),
                    color = Brand.orange,
                    strokeWidth = 3.dp,
                )
            else ->
                Box(
                    Modifier.size(52.dp).background(Color.Black.copy(alpha = 0.55f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.PlayArrow,
                        contentDescription = "Play video",
                        modifier = Modifier.size(34.dp),
                        tint = Color.White,
                    )
                }
        }
    }
}
