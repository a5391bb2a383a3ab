package club.sydelix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.toComposeImageBitmap

/**
 * In-app friend picker shown as a modal. `onSend(ids, text)` receives the selected target ids and the
 * input-box text.
 */
@Composable
fun FriendPickPanel(
    title: String,
    exclude: Set<String> = emptySet(),
    inputPlaceholder: String? = null,
    inputRequired: Boolean = false,
    includeGroups: Boolean = false,
    onClose: () -> Unit,
    onSend: (List<String>, String) -> Unit,
) {
    val selected = remember { mutableStateOf(setOf<String>()) }
    val query = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    // When includeGroups, the user's groups are listed (and sorted) alongside the friends; a group's id is
    // "group-"-prefixed to distinguish it from a peer.
    val groupTargets = if (includeGroups) UiState.groups.map { PickTarget("group-${it.id}", it.name, it.imageBase64, isGroup = true) } else emptyList()
    // exclude filters only friends; groups are never excluded.
    val friendTargets = UiState.friends.filterNot { it.id in exclude }
        .map { PickTarget(it.id, it.name, it.imageBase64, isGroup = false) }
    // sortedBy is stable, so a group and a friend with the same name keep the group first.
    val all = (groupTargets + friendTargets).sortedBy { it.name.lowercase() }
    // Case-insensitive contains: a lowercase query must match a capitalized name.
    val q = query.value
    val filtered = if (q.isEmpty()) all else all.filter { it.name.contains(q, ignoreCase = true) }
    ModalPanel(title, width = 560, onClose = onClose) {
        FriendPickPanelContent(includeGroups, filtered, inputPlaceholder, inputRequired, onSend, onClose, query, selected, text)
    }
}

/**
 * Send-confirmation modal: previews the clipboard image or the first attached image, or names the attached
 * document, plus an optional comment prefilled with [d.initialText].
 */
@Composable
fun ConfirmSendDialog(d: Dialog.ConfirmSend, onClose: () -> Unit) {
    // If there are images -- either from the clipboard (d.image) or from the attached files -- we will show a
    // preview. Otherwise, we'll just show the document (the file name).
    val text = remember { mutableStateOf(d.initialText) }
    val editorFocus = remember { FocusRequester() }
    val firstFile = d.files.firstOrNull(Media::isImage)
    // Clipboard image (d.image) wins; else the first attached image file: decode to a bitmap for the preview.
    val bitmap = remember(d) { (d.image ?: firstFile?.let(Media::readImage))?.let { runCatching { it.toComposeImageBitmap() }.getOrNull() } }
    // A clipboard image counts as exactly one file, and the attached files are then not counted.
    val fileCount = if (d.image != null) 1 else d.files.size
    // Order matters: several files always give the count title, even when all are images, e.g.
    // "Send 3 files".
    val title = when {
        fileCount > 1 -> "Send $fileCount files"
        d.image != null || firstFile != null -> "Send Photo"
        // Only the first attached file is checked for video.
        d.files.firstOrNull()?.let(Media::isVideo) == true -> "Send Video"
        else -> "Send Document"
    }
    ModalPanel(title, width = 520, onClose = onClose) {
        ConfirmSendDialogContent(bitmap, d, editorFocus, onClose, firstFile, text)
    }
    // Runs once after the first composition; runCatching drops any failure of requestFocus, so the
    // dialog still opens without editor focus.
    LaunchedEffect(Unit) { runCatching { editorFocus.requestFocus() } }
}
