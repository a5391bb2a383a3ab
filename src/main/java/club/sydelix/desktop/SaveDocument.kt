/*
 * Downloads the document on the IO dispatcher, decodes its Base64 payload, and shows a toast if
 * the fetch fails.
 */
package club.sydelix.desktop

import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches a received document and writes it to a user-chosen location. */
internal suspend fun saveDocument(id: String, m: UiMessage) {
  // Only the first part of the fetched pair is used, and a cancelled save dialog writes nothing.
  withContext(Dispatchers.IO) { PeersApi.getChatDoc(id, Identity.peerId()) }
    .onSuccess { (data, _) ->
      Media.chooseSaveFile("Save document", m.docName ?: "Document")?.writeBytes(Base64.getDecoder().decode(data))
    }
    .onFailure { UiState.showToast("Document not available") }
}
