package club.sydelix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersClubSystems

/** Shows the dialog for the current [Dialog] state; closing any of them clears the state. */
@Composable
fun DialogHost(d: Dialog) {
    // remember keeps one close lambda across recompositions, so every dialog gets the same
    // callback, and it always clears the dialog state to null.
    val close = remember { { UiState.setDialog(null) } }
    when (d) {
        Dialog.AddByCode -> AddByCodeDialog(close)
        Dialog.Systems -> SystemsDialog(close)
        // Previews the local user's own profile, using the id from Identity.
        Dialog.ProfilePreview -> ProfileDialog(Identity.peerId(), false, close, true)
        is Dialog.EditSystem -> {
            val sys = PeersClubSystems.byId(d.systemId)
            // When the id resolves to no system, the systems list is shown instead, so this state
            // never renders an empty dialog.
            if (sys == null) SystemsDialog(close) else EditSystemDialog(sys, close)
        }
        is Dialog.AddToCall -> FriendPickPanel("Add to call", d.exclude, onClose = close) { sel, _ -> CallManager.addPeers(sel) }
        Dialog.DefaultSystem -> DefaultSystemPickerDialog(close)
        Dialog.Invite -> InviteDialog(close)
        Dialog.CreateGroup -> CreateGroupDialog(close)
        is Dialog.Profile -> ProfileDialog(d.peerId, d.fromChat, close)
        is Dialog.GroupProfile -> GroupProfileDialog(d.groupId, d.fromChat, close)
        is Dialog.CreatePoll -> PollCreateDialog(d.groupSend, close)
        is Dialog.SendLocation -> LocationShareDialog(d.recipient, close)
        Dialog.Camera -> CameraDialog(close)
        is Dialog.CameraFor -> CameraDialog(close, d.onPhoto)
        is Dialog.FullText -> FullTextDialog(d.text, close)
        is Dialog.ViewImage -> ImageViewerDialog(d.imageBase64, close)
        // Closing a License dialog does not clear the state; it returns here to the
        // acknowledgements list.
        Dialog.Acknowledgements -> AcknowledgementsDialog(close)
        is Dialog.License -> LicenseDialog(d.component) { UiState.setDialog(Dialog.Acknowledgements) }
        Dialog.Voice -> VoiceDialog(close)
        is Dialog.Forward ->
            FriendPickPanel("Forward to", caption = "Add a message (optional)",
                confirmAny = true, onClose = close) { sel, added -> d.onPick(sel, added) }
        is Dialog.ConfirmSend -> ConfirmSendDialog(d, close)
        is Dialog.Reactions -> ReactionsDialog(d.messageId, close)
        is Dialog.ShareFiles -> FriendPickPanel(
            title = if (d.files.size == 1) "Send “${d.files[0].name}” to" else "Send ${d.files.size} files to",
            caption = "Add a message (optional)",
            confirmAny = true,
            onClose = close,
        ) { sel, added -> d.onPick(sel, added) }
    }
}
