package club.sydelix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import club.sydelix.shared.DesktopPlatform
import club.sydelix.shared.Log
import com.sun.jna.Platform
import java.io.File
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The OS "Send to" target: a .lnk in `%APPDATA%\Microsoft\Windows\SendTo` that launches the app
 * with the selected paths as its arguments.
 */
internal object SendTo {
    private const val TAG = "SendTo"
    private const val MAX_FILES = 10
    /**
     * 25 × 1024 × 1024 bytes, the "25 MB" quoted in the toast.
     */
    private const val MAX_BYTES = 26214400L

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Bumped every time paths arrive from another launch, even when none of them is a file. */
    var showRequests by mutableStateOf(0)
        private set

    /**
     * @param fromOtherLaunch whether the paths came from a second launch; such a launch also
     *   asks for the window to be shown.
     */
    fun receive(args: List<String>, fromOtherLaunch: Boolean = true) {
        val files = args
            .map { it.trim().trim('"') }
            .filter { it.isNotEmpty() }
            .map(::File)
            .filter { it.isFile }
        // UiState is touched only on Main; the window request is counted before the empty check.
        scope.launch(Dispatchers.Main) {
            if (fromOtherLaunch) showRequests++
            if (files.isEmpty()) return@launch
            if (!UiState.canShare) {
                UiState.showToast("Link this PC to your phone first")
                return@launch
            }
            if (files.size > MAX_FILES) UiState.showToast("Only the first $MAX_FILES files are sent")
            // Files past MAX_FILES are dropped, not queued.
            UiState.dialog = Dialog.ShareFiles(files.take(MAX_FILES))
        }
    }

    /**
     * Sends [files] to [targets] one file at a time. The note [added] goes with the first file
     * that is actually sent.
     */
    fun send(files: List<File>, targets: List<String>, added: String) {
        // Without targets nothing is sent and no toast appears.
        if (targets.isEmpty()) return
        scope.launch {
            var remaining = added
            var delivered = 0
            for (file in files) {
                // A throwing file is reported and treated as not sent, so the caption stays and
                // the loop goes on with the next file.
                val result = runCatching { sendFile(file, targets, remaining) }
                result.exceptionOrNull()?.let { e ->
                    Log.w(TAG, "${file.name}: ${e.message}")
                    val msg = e.message.orEmpty()
                    // Cloud-only files are recognised only by the word "cloud" in the exception
                    // message.
                    val cloudOnly = msg.contains("cloud", ignoreCase = true)
                    withContext(Dispatchers.Main) {
                        UiState.showToast(
                            if (cloudOnly) {
                                "${file.name} is stored in OneDrive and not on this PC — " +
                                    "start OneDrive (or choose \"Always keep on this device\") and try again"
                            } else {
                                "Couldn't read ${file.name}"
                            },
                        )
                    }
                }
                // Only a file that was actually sent takes the message — skipped ones
                // (too large, unreadable) leave it for the next file.
                if (result.getOrNull() == true) {
                    remaining = ""
                    delivered++
                }
            }
            if (delivered > 0) {
                withContext(Dispatchers.Main) {
                    UiState.showToast(if (delivered == 1) "Sent" else "Sent $delivered files")
                }
            }
        }
    }

    /** @return true if the file was handed over for sending, false if it was skipped. */
    private suspend fun sendFile(file: File, targets: List<String>, caption: String): Boolean {
        if (Media.isImage(file)) {
            val original = Media.readImage(file)
            if (original != null) {
                val img = Media.toPeerJpegBase64(original)
                withContext(Dispatchers.Main) { UiState.shareImage(targets, img, caption) }
                return true
            }
            // undecodable → treat as a plain document
        }
        // Decoded images never reach this check; only documents, videos and undecodable images are
        // limited.
        if (file.length() > MAX_BYTES) {
            return sendFileToast("${file.name}: files up to 25 MB")
        }
        val b64 = Base64.getEncoder().encodeToString(file.readBytes())
        // Videos go out with a poster frame as cover, empty when none can be taken.
        if (file.extension.lowercase() in setOf("mp4", "m4v", "mov")) {
            val cover = ProfileVideo.poster(file, 0.5)?.let { Media.toPeerJpegBase64(it) } ?: ""
            withContext(Dispatchers.Main) { UiState.shareVideo(targets, b64, cover, caption) }
            return true
        }
        withContext(Dispatchers.Main) {
            // This cannot overflow: the size check above keeps the length at or below 26214400.
            UiState.shareDocument(targets, b64, file.name, file.length().toInt(), caption)
        }
        return true
    }

    /**
     * Creates or refreshes the Windows "Send to" shortcut so it points at this launcher; a marker
     * file remembers the target the shortcut was last written for.
     */
    fun ensureShortcut() {
        // Only a jpackage launcher has a path the shortcut can target; a plain JVM run returns
        // here.
        val appPath = System.getProperty("jpackage.app-path") ?: return
        if (!Platform.isWindows()) return
        scope.launch {
            runCatching {
                val appData = System.getenv("APPDATA") ?: return@launch
                val lnk = File(appData, "Microsoft\\Windows\\SendTo\\PeersClub.lnk")
                val marker = File(DesktopPlatform.dataDir, "sendto.target")
                // Skip PowerShell when the shortcut exists and the marker names this same
                // launcher. The marker is written only after a successful save, so a failed
                // attempt is retried on the next call.
                if (lnk.exists() && marker.takeIf { it.exists() }?.readText() == appPath) return@launch

                val script = "\$s=(New-Object -ComObject WScript.Shell).CreateShortcut(${lnk.path.psQuote()});" +
                    "\$s.TargetPath=${appPath.psQuote()};" +
                    "\$s.IconLocation=${"$appPath,0".psQuote()};" +
                    "\$s.Description='Send to a Friend or Group in Peer';\$s.Save()"
                val process = ProcessBuilder(
                    "powershell", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                    "-Command", script,
                ).redirectErrorStream(true).start()
                // Drain the merged output before waiting; a child that fills its pipe would
                // otherwise block, and waitFor would never return.
                process.inputStream.readBytes()
                if (process.waitFor() == 0 && lnk.exists()) marker.writeText(appPath)
                else Log.w(TAG, "shortcut not created (exit ${process.exitValue()})")
            }.onFailure { Log.w(TAG, "shortcut: ${it.message}") }
        }
    }

    /** A PowerShell single-quoted string literal; install paths can contain apostrophes. */
    private fun String.psQuote(): String = "'" + replace("'", "''") + "'"

    private suspend fun sendFileToast(text: String): Boolean {
        withContext(Dispatchers.Main) { UiState.showToast(text) }
        return false
    }
}
