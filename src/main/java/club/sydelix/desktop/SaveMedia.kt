/*
 * Copies a message's media file to a location the user picks, using the IO dispatcher, and shows
 * the outcome as a toast.
 */
package club.sydelix.desktop

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveMedia(m: UiMessage) {
    val f = MediaExport.prepare(m) ?: return UiState.showToast("File not available")
    // A null choice returns silently, with no toast.
    val target = Media.chooseSaveFile("Save", f.name) ?: return
    val result = withContext(Dispatchers.IO) {
        // Overwrites any existing target, and exceptions become a failed Result.
        runCatching { f.copyTo(target, overwrite = true) }
    }
    if (result.isSuccess) UiState.showToast("Saved")
    else if (result.isFailure) UiState.showToast("Could not save the file")
}
