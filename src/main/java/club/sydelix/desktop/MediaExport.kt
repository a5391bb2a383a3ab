package club.sydelix.desktop

import club.sydelix.shared.DesktopPlatform
import club.sydelix.shared.Identity
import club.sydelix.shared.Log
import club.sydelix.shared.PeersApi
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Writes a message's media to files in the cache folder, each under a
 * readable name.
 */
object MediaExport {
    private const val TAG = "MediaExport"

    /**
     * Dots in the time keep colons out, so the stamp passes the character replacement below
     * unchanged.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd 'at' HH.mm.ss")

    /**
     * Wipe the cache of exported copies on a background thread.
     *
     * This is best effort: any failure is ignored.
     */
    fun cleanup() {
        // Daemon thread, so a cleanup still running never keeps the app from exiting.
        Thread {
            try {
                File(DesktopPlatform.cacheDir, "export").deleteRecursively()
            } catch (_: Throwable) {
            }
        }.apply { isDaemon = true }.start()
    }

    /** Whether there is anything to copy. Text on its own is not media. */
    fun hasMedia(m: UiMessage): Boolean =
        m.pollId == null && !m.pending && (m.imageBase64 != null || m.audioBase64 != null || m.docId != null || m.videoId != null && m.videoId != "pending")

    /**
     * Image wins over video, video over document; anything else is named as a voice message.
     */
    fun fileName(m: UiMessage): String {
        val time = Instant.ofEpochMilli(m.at).atZone(ZoneId.systemDefault()).format(stamp)
        val base =
            if (m.imageBase64 != null) "PeersClub Photo $time.jpg"
            else if (m.videoId != null) "PeersClub Video $time.mp4"
            else if (m.docId != null) m.docName ?: "Document"
            // Desktop recordings are MP3 (base64 "SUQz" is an ID3 tag, "//" a frame sync); others M4A.
            else if (m.audioBase64.orEmpty().let { it.startsWith("SUQz") || it.startsWith("//") }) "PeersClub Voice message $time.mp3"
            else "PeersClub Voice message $time.m4a"
        // Replace characters that are not allowed in file names.
        return base.replace(Regex("[\\\\/:*?\"<>|]"), "_")
    }

    /**
     * Where this message's copy lives in the cache.
     *
     * One folder per message id, so two messages with the same file name
     * don't take each other's file.
     */
    internal fun target(m: UiMessage): File =
        File(File(DesktopPlatform.cacheDir, "export/${m.id}").apply { mkdirs() }, fileName(m))

    /** A copy on disk made without a server round trip, or null if that needs one. */
    fun ready(m: UiMessage): File? = try {
        val file = target(m)
        when {
            // An empty file counts as missing, so a failed earlier write is redone.
            file.exists() && file.length() > 0 -> file
            else -> {
                // Poll images are ignored. Videos and documents carry no inline data, so they
                // return null here and go through prepare.
                val b64 = (if (m.pollId == null) m.imageBase64 else null) ?: m.audioBase64 ?: return null
                file.writeBytes(Base64.getDecoder().decode(b64))
                file
            }
        }
    } catch (e: Throwable) {
        Log.w(TAG, "ready: ${e.message}")
        null
    }

    /**
     * Puts the message's media on disk, fetching videos and documents from
     * where they are kept, and returns the file.
     */
    suspend fun prepare(m: UiMessage): File? = withContext(Dispatchers.IO) {
        ready(m)?.let { return@withContext it }
        try {
            val file = target(m)
            when {
                m.videoId != null && m.videoId != "pending" -> {
                    // Overwrite is needed because ready may have left an empty file here. Yields
                    // null when ChatVideo.file gives none.
                    ChatVideo.file(m.videoId)?.copyTo(file, overwrite = true)
                }

                m.docId != null -> {
                    val (b64, _) = PeersApi.getChatDoc(m.docId, Identity.peerId()).getOrThrow()
                    file.writeBytes(Base64.getDecoder().decode(b64))
                    file
                }

                else -> null
            }
        } catch (e: Throwable) {
            // Fetch or write failures are logged, and the caller gets null.
            Log.w(TAG, "prepare: ${e.message}")
            null
        }
    }
}
