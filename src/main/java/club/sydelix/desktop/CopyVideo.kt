/*
 * Copies a chat video the same way: it fetches on the IO dispatcher, decodes the Base64 body and
 * copies it under a fixed .mp4 file name, or shows a toast on failure.
 */
package club.sydelix.desktop

import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch a video, decode it and copy it onto the desktop clipboard. */
internal suspend fun copyVideo(m: UiMessage, decoder: Base64.Decoder) {
    // A message with no video id returns without any toast.
    m.videoId ?: return
    val data = withContext(Dispatchers.IO) {
        PeersApi.getChatVideo(m.videoId, Identity.peerId())
    }
    data.onSuccess { base64 ->
        UiState.copyDone(
            Media.copyFileToClipboard(decoder.decode(base64), "PeersClub Video.mp4"),
            "Could not copy the video",
        )
    }
    data.onFailure { UiState.showToast("Video not available") }
}
