/*
 * Fetches a chat document off the caller's thread, decodes its Base64 payload and copies it to the
 * clipboard, reporting the outcome through UiState.
 */
package club.sydelix.desktop

import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch a document, decode it and copy it onto the desktop clipboard. */
internal suspend fun copyDocument(m: UiMessage, decoder: Base64.Decoder) {
    // Without a document id there is nothing to fetch, so this returns without any toast.
    m.docId ?: return
    val data = withContext(Dispatchers.IO) {
        PeersApi.getChatDoc(m.docId, Identity.peerId())
    }
    data.onSuccess { (base64, _) ->
        UiState.copyDone(
            Media.copyFileToClipboard(
                decoder.decode(base64),
                m.docName ?: "Document",
            ),
            "Could not copy the document",
        )
    }
    data.onFailure { UiState.showToast("Document not available") }
}
