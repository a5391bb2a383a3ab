/*
 * Renders the app's modal dialogs in Compose for Desktop. DialogHost maps each Dialog value to a
 * composable. Every dialog built here except the image viewer draws inside ModalPanel, whose
 * backdrop click and close control call the onClose that clears the dialog in UiState. Each dialog
 * creates its remembered MutableState holders in an outer composable and passes them to a separate
 * content composable, and small top-level helpers do the writes and sends. The camera and voice
 * dialogs start their device in a LaunchedEffect, poll it in delay loops, and release it in a
 * DisposableEffect when the dialog leaves the composition.
 */
package club.sydelix.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import club.sydelix.shared.ChatManager
import club.sydelix.shared.FriendManager
import club.sydelix.shared.GroupManager
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import club.sydelix.shared.PeersClubSystems
import club.sydelix.shared.W
import java.awt.Desktop
import java.awt.image.BufferedImage
import java.io.File
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Shows the dialog for the current [Dialog] state; closing any of them clears the state. */
@Composable
fun DialogHost(d: Dialog) {
    // remember keeps one lambda instance across recompositions, so every dialog receives the same
    // onClose. Calling it sets the dialog state to null, which makes whichever dialog is showing
    // leave the composition.
    val close = remember { { UiState.setDialog(null) } }
    // Every branch receives close except License, so a dismiss from any other dialog lands in the
    // same place.
    when (d) {
        Dialog.AddByCode -> AddByCodeDialog(close)
        Dialog.Systems -> SystemsDialog(close)
        // Shows the local user's own profile by passing Identity.peerId() where the Profile branch
        // passes another peer's id.
        Dialog.ProfilePreview -> ProfileDialog(Identity.peerId(), false, close, true)
        is Dialog.EditSystem -> {
            // The system may have been removed since the dialog was requested. A null lookup falls
            // back to the systems list.
            val sys = PeersClubSystems.byId(d.systemId)
            if (sys == null) SystemsDialog(close) else EditSystemDialog(sys, close)
        }
        is Dialog.AddToCall -> FriendPickPanel("Add to call", d.exclude, onClose = close) { sel, text -> addToCallFromDialog(sel, text) }
        // Each branch without a payload maps to a composable that takes only the close callback.
        Dialog.DefaultSystem -> DefaultSystemPickerDialog(close)
        Dialog.Invite -> InviteDialog(close)
        Dialog.CreateGroup -> CreateGroupDialog(close)
        is Dialog.Profile -> ProfileDialog(d.peerId, d.fromChat, close)
        is Dialog.GroupProfile -> GroupProfileDialog(d.groupId, d.fromChat, close)
        is Dialog.CreatePoll -> PollCreateDialog(d.groupSend, close)
        is Dialog.SendLocation -> LocationShareDialog(d.recipient, close)
        // Without a callback the camera dialog sends the shot itself. CameraFor below passes
        // d.onPhoto so the shot goes back to the caller.
        Dialog.Camera -> CameraDialog(close)
        is Dialog.CameraFor -> CameraDialog(close, d.onPhoto)
        is Dialog.FullText -> FullTextDialog(d.text, close)
        is Dialog.ViewImage -> ImageViewerDialog(d.imageBase64, close)
        // Acknowledgements and License link to each other: closing a license view returns here
        // instead of clearing the dialog.
        Dialog.Acknowledgements -> AcknowledgementsDialog(close)
        is Dialog.License -> LicenseDialog(d.component) { UiState.setDialog(Dialog.Acknowledgements) }
        // The voice dialog records, then either sends the clip through ChatManager or discards it.
        Dialog.Voice -> VoiceDialog(close)
        is Dialog.Forward ->
            FriendPickPanel("Forward to", inputPlaceholder = "Add a message (optional)",
                onClose = close) { sel, added -> forwardFromDialog(d, sel, added) }
        is Dialog.ConfirmSend -> ConfirmSendDialog(d, close)
        is Dialog.Reactions -> ReactionsDialog(d.messageId, close)
        is Dialog.ShareFiles -> FriendPickPanel(
            title = if (d.files.size == 1) "Send “${d.files[0].name}” to" else "Send ${d.files.size} files to",
            inputPlaceholder = "Add a message (optional)",
            includeGroups = true,
            onClose = close,
        ) { sel, added -> shareFilesFromDialog(d, sel, added) }
    }
}

/**
 * Owns the camera session and all camera-dialog state. When onPhoto is given, the dialog hands the
 * shot back to the caller. When it is null, Send posts the shot through UiState.sendImages with
 * the caption.
 */
@Composable
private fun CameraDialog(
    onClose: () -> Unit,
    onPhoto: ((BufferedImage) -> Unit)? = null,
) {
    // There is one Camera per dialog instance. remember keeps it across recompositions, so the
    // open effect, the preview loop and the dispose effect all act on the same device.
    val camera = remember { Camera() }
    // This holder has three states: null while opening, true once startCamera succeeds, and false
    // when no camera responded. The content shows the false state as an error text.
    val openedState = remember { mutableStateOf<Boolean?>(null) }
    val previewState = remember { mutableStateOf<ImageBitmap?>(null) }
    // Holds the frame frozen by Take photo. While it is non-null the preview loop stops and the
    // content draws this frame instead of the live one.
    val shotState = remember { mutableStateOf<BufferedImage?>(null) }
    val caption = remember { mutableStateOf("") }
    val camerasState = remember { mutableStateOf<List<String>>(emptyList()) }
    val cameraMenu = remember { mutableStateOf(false) } // whether the camera picker is open
    // Starts from the stored camera name. Changing it through the picker restarts the open effect
    // keyed on it.
    val cameraNameState = remember { mutableStateOf(Identity.cameraName()) }
    // These delegated vars read and write the same holders that are passed to cameraDialogContent,
    // so the effects and the content share one state.
    var opened by openedState
    var preview by previewState
    val shot by shotState
    var cameras by camerasState
    val cameraName by cameraNameState

    // Reopens the selected camera whenever its name changes.
    LaunchedEffect(cameraName) {
        // Resetting first makes the content show Opening camera… and hides the old camera's last
        // frame while the new one opens.
        opened = null
        preview = null
        // Opening a camera can block, so it runs on the IO dispatcher. The Boolean? result then
        // decides whether the preview loop runs.
        opened = withContext(Dispatchers.IO) { startCamera(camera, cameraNameState) }
        // The list is fetched only while it is still empty. After the first non-empty result,
        // later reopens reuse it.
        if (cameras.isEmpty()) cameras = withContext(Dispatchers.IO) { listCameras(camera) }
    }
    // Polls the latest frame into the preview while the camera is open and no shot is held; Retake
    // clears the shot, which starts the polling again.
    LaunchedEffect(opened, shot == null) {
        // The effect is keyed on opened and on whether a shot is held, so it restarts when either
        // changes. Each pass converts the camera's latest BufferedImage, so the preview updates
        // roughly ten times a second.
        while (opened == true && shot == null) {
            // A null latest frame leaves the previous preview in place.
            camera.latest?.let { preview = it.toComposeImageBitmap() }
            delay(100)
        }
    }
    // Releases the camera when the dialog leaves the composition.
    DisposableEffect(Unit) { CameraDisposeEffect(camera) }

    // Every holder is passed down so the content composable can read and change camera, menu, shot
    // and caption state directly.
    ModalPanel("Camera", width = 560, onClose = onClose) {
        cameraDialogContent(camera, onPhoto, camerasState, cameraNameState, cameraMenu, shotState, previewState, openedState, onClose, caption)
    }
}

// Modal panel composable: a dimmed backdrop that closes on click, a rounded panel with a title,
// a close control, an optional trailing slot and the content.
@Composable
fun ModalPanel(
    title: String,
    width: Int = 460,
    onClose: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The outer box fills the window and dims it with 60% black. Any click that reaches it closes
    // the panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .plainClickable { onClose() },
        contentAlignment = Alignment.Center,
    ) {
        // The caller sets the width in dp and the height is capped at 640 dp. Content taller than
        // that must scroll inside its own container, as the reactions and full-text views do.
        Column(
            modifier = Modifier
                .width(width.dp)
                .heightIn(max = 640.dp)
                .background(Brand.surfacePanel, RoundedCornerShape(22.dp))
                .plainClickable {} // swallow clicks so they don't close
                .padding(20.dp),
        ) {
            // The header row gets zIndex 1, so it draws above its sibling content where the two
            // overlap.
            Box(
                Modifier.fillMaxWidth().zIndex(1f).padding(bottom = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // 26dp half-transparent white circle around the 15dp close glyph.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.5f))
                        .plainClickable { onClose() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph is black on the half-white circle, so it stays visible on the dark
                    // panel.
                    Icon(Icons.Filled.Close, "Close", Modifier.size(15.dp), tint = Color.Black)
                }
                // The title is centred on the whole header width, not on the space left beside the
                // close circle and trailing slot.
                Text(
                    title,
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The optional trailing slot sits at the right edge of the header, opposite the
                // close circle.
                if (trailing != null) Box(Modifier.align(Alignment.CenterEnd), contentAlignment = Alignment.TopStart) { trailing() }
            }
            // Content follows the header in the same column. ModalPanel adds no scrolling of its
            // own.
            content()
        }
    }
}

/**
 * An outlined field in the settings colours. minLines sets the starting height, and the field can
 * grow as text is added.
 */
@Composable
fun TextInput(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier, minLines: Int = 1) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        placeholder = { Text(placeholder, color = Brand.textFaint, fontSize = 12.sp) },
        modifier = modifier.fillMaxWidth(),
        minLines = minLines,
        textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
        colors = settingsTextFieldColors(),
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * A single-line field that shows its value through PasswordVisualTransformation. The caller still
 * holds the plain text; only the display is masked.
 */
@Composable
fun SecretInput(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        placeholder = { Text(placeholder, color = Brand.textFaint, fontSize = 12.sp) },
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        textStyle = TextStyle(color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
        colors = settingsTextFieldColors(),
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * A borderless single-line field on a 12% white rounded fill. The placeholder is a separate Text
 * drawn beneath the editor only while value is empty. It takes its font size from textStyle, so it
 * matches the typed text.
 */
@Composable
fun PanelField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle(color = Color.White, fontSize = 15.sp),
    center: Boolean = false,
    focus: FocusRequester? = null,
) {
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = if (center) Alignment.Center else Alignment.CenterStart,
    ) {
        if (value.isEmpty()) {
            // Only the font size is copied from textStyle. The placeholder keeps the faint colour
            // and default weight.
            Text(placeholder, color = Brand.textFaint, fontSize = textStyle.fontSize)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().then(if (focus != null) Modifier.focusRequester(focus) else Modifier),
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(Brand.yellow),
        )
    }
}

/**
 * A full-width button 52 dp tall. When textColor is omitted it defaults to
 * SurfaceInk.onTint(fill). When disabled, the fill turns gray and enabled is also passed to
 * plainClickable.
 */
@Composable
fun PanelButton(
    label: String,
    enabled: Boolean = true,
    fill: Color = Brand.orange,
    textColor: Color = SurfaceInk.onTint(fill),
    onClick: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(if (enabled) fill else Color.Gray, RoundedCornerShape(12.dp))
                .plainClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = textColor, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Requests focus once after the first composition, by which time PanelField has attached the
 * requester, so typing can start right away.
 */
@Composable
private fun AddByCodeDialog(onClose: () -> Unit) {
    val code = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The title string goes through W before being shown.
    ModalPanel(W("Friend Request"), onClose = onClose) {
        AddByCodeDialogContent(focus, onClose, code)
    }
}

/**
 * Rebuilds the invite text and link on every recomposition. Flipping the switch writes
 * alsoFriendState and so regenerates both the link flag and the wording.
 */
@Composable
private fun InviteDialog(onClose: () -> Unit) {
    val alsoFriendState = remember { mutableStateOf(true) }
    val alsoFriend by alsoFriendState
    // An empty stored name falls back to A friend.
    val me = Identity.name().ifEmpty { "A friend" }
    // The friend flag is added only when the switch is on. The preview text, WhatsApp and Copy
    // all use this one message.
    val link = "https://invite.app.example/invite/${Identity.peerId()}${if (alsoFriend) "?friend=1" else ""}"
    // With the switch on the opening line is the connect wording, and with it off the invited
    // wording. Both continue with the get-the-app line and end with the link on a line of its own.
    val text = (if (alsoFriend) "$me wants to connect with you on PEERS.CLUB \uD83D\uDC4B" else "$me invited you to PEERS.CLUB \uD83D\uDC4B") +
        "\nGet the app and connect with me:\n" + link

    ModalPanel("Invite to PEERS.CLUB", onClose = onClose) {
        InviteDialogContent(text, onClose, alsoFriendState)
    }
}

/** Voice-message dialog. */
@Composable
private fun VoiceDialog(onClose: () -> Unit) {
    // One recorder per dialog. The state is a plain string that goes from starting to recording or
    // failed, and then to done after Stop. The content switches on these exact strings.
    val recorder = remember { VoiceRecorder() }
    val recState = remember { mutableStateOf("starting") }
    val secondsState = remember { mutableStateOf(0.0) }
    // Holds recorder.stop()'s result. The first part is passed to ChatManager.sendAudio as the
    // audio and the second as its duration, which the label shows in whole seconds. Null after a
    // stop means the clip was rejected.
    val result = remember { mutableStateOf<Pair<String, Double>?>(null) }
    var state by recState
    var seconds by secondsState

    LaunchedEffect(Unit) {
        // start's Boolean picks the state. On false the loop below never runs and the content
        // shows the no-microphone message.
        state = if (recorder.start()) "recording" else "failed"
        // Polls the elapsed time every 200 ms. The loop ends once Stop sets the state to "done" or
        // the effect is cancelled when the dialog leaves.
        while (state == "recording") {
            // Copying the recorder's elapsed seconds into state recomposes the m:ss label. For
            // example, 75.4 shows as 1:15.
            seconds = recorder.seconds
            delay(200)
        }
    }
    // Stops a recording that is still running, however the dialog closes.
    DisposableEffect(Unit) { VoiceRecordingDisposer(recorder, recState) }

    // Positional arguments: 380 is the width in dp and onClose is the close callback.
    ModalPanel("Voice message", 380, onClose) {
        VoiceDialogContent(recorder, onClose, recState, result, secondsState)
    }
}

/** Create-group dialog — name + member picker. */
@Composable
private fun CreateGroupDialog(onClose: () -> Unit) {
    // inputRequired keeps the send button disabled until the name is non-blank. The selected ids
    // and the trimmed name go to createGroup.
    FriendPickPanel(
        title = "Create New Group",
        inputPlaceholder = "Add group name",
        inputRequired = true,
        onClose = onClose,
        onSend = { sel, name -> createGroup(sel, name) },
    )
}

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
    // The selection, search query and optional message are created here and passed to
    // friendPickPanelContent, which both reads and writes them.
    val selected = remember { mutableStateOf(setOf<String>()) }
    val query = remember { mutableStateOf("") }
    val text = remember { mutableStateOf("") }
    // When includeGroups, the user's groups are listed (and sorted) alongside the friends; a group's id is
    // "group-"-prefixed to distinguish it from a peer.
    val groupTargets = if (includeGroups) UiState.groups.map { PickTarget(it.key, it.name, it.imageBase64, isGroup = true) } else emptyList()
    val friendTargets = UiState.friends.filterNot { it.id in exclude }
        .map { PickTarget(it.id, it.name, it.imageBase64, isGroup = false) }
    // Groups and friends are merged and sorted by lowercase name. For example, alice, Bob, carol
    // keep that order, where a case-sensitive sort would put Bob first.
    val all = (groupTargets + friendTargets).sortedBy { it.name.lowercase() }
    // Case-insensitive contains: a lowercase query must match a capitalized name.
    val q = query.value
    // An empty query keeps every target. Because the selection is kept by id, targets hidden by
    // the filter stay selected and are still sent.
    val filtered = if (q.isEmpty()) all else all.filter { it.name.contains(q, ignoreCase = true) }
    ModalPanel(title, width = 560, onClose = onClose) {
        friendPickPanelContent(includeGroups, filtered, inputPlaceholder, inputRequired, onSend, onClose, query, selected, text)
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
    // The requester is handed to PanelField and focused by the LaunchedEffect at the end of this
    // function.
    val editorFocus = remember { FocusRequester() }
    // Finds the first attached image file. It is also passed down so that file can be left out of
    // the file list under the preview.
    val firstImage = d.files.firstOrNull(Media::isImage)
    // Clipboard image (d.image) wins; else the first attached image file: decode to a bitmap for the preview.
    val bitmap = remember(d) { (d.image ?: firstImage?.let(Media::readImage))?.let { runCatching { it.toComposeImageBitmap() }.getOrNull() } }
    // A clipboard image counts as a single file even when files are also present, because the send
    // path then sends only the image.
    val fileCount = if (d.image != null) 1 else d.files.size
    // Examples: a clipboard image gives Send Photo, three files give Send 3 files, and a single
    // video file gives Send Video. Any other single file gives Send Document.
    val title = when {
        fileCount > 1 -> "Send $fileCount files"
        d.image != null || firstImage != null -> "Send Photo"
        d.files.firstOrNull()?.let(Media::isVideo) == true -> "Send Video"
        else -> "Send Document"
    }
    ModalPanel(title, width = 520, onClose = onClose) {
        ConfirmSendDialogContent(bitmap, d, editorFocus, onClose, firstImage, text)
    }
    // runCatching stops a focus request that throws, such as one made on a requester not yet
    // attached, from breaking the dialog.
    LaunchedEffect(Unit) { runCatching { editorFocus.requestFocus() } }
}

/**
 * View Reactions: a "N Reactions" header over a flat list of profile rows
 * (avatar, name, emoji bubble at the right). Dismisses itself when the message
 * is gone or no reaction is left on it.
 */
@Composable
fun ReactionsDialog(messageId: String, onClose: () -> Unit) {
    // Looks the message up in the active chat. If either is missing, the dialog closes itself from
    // an effect rather than calling onClose during composition.
    val chat = UiState.activeChat
    val m = chat?.let { c -> UiState.messages(c.key).firstOrNull { it.id == messageId } }
    if (chat == null || m == null) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // The chat key is compared against friend ids. A matching friend supplies the initial name and
    // avatar for the peer row.
    val friend = UiState.friends.firstOrNull { it.id == chat.key }
    var peerName by remember { mutableStateOf(friend?.name ?: chat.name) }
    var peerImage by remember { mutableStateOf(friend?.imageBase64) }
    // Member profiles, filled only for group chats whose message has group reactions.
    var members by remember { mutableStateOf(emptyList<PeersApi.PeerProfile>()) }
    // Resolve names/avatars of the reacting peers off the UI thread.
    LaunchedEffect(messageId) {
        val myId = Identity.peerId()
        // Group chats return here in either case, so the peer lookup below runs only for direct
        // chats.
        if (chat.groupId != null) {
            if (m.groupReactions.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    // A failed request leaves members empty, so group rows fall back to the
                    // friend list, the reaction's own name, or "Peer".
                    GroupMembersLoader(myId, chat).load()
                }.onSuccess { members = it }
            }
            return@LaunchedEffect
        }
        // Fetches the peer only when they reacted and no avatar is known yet. An empty known name
        // is filled from the profile, while a non-empty one is kept.
        if (m.peerReaction != null && peerImage == null) {
            withContext(Dispatchers.IO) {
                PeerLoader(chat, myId).load()
            }.onSuccess { p ->
                peerImage = p.imageBase64
                if (peerName.isEmpty()) peerName = p.name
            }
        }
    }
    // Each group reaction counts once, and each non-empty own or peer reaction adds one. For
    // example, a direct chat where both sides reacted gives 2 Reactions.
    val count = m.groupReactions.size + listOfNotNull(m.peerReaction, m.reaction).count { it.isNotEmpty() }
    // If the last reaction is removed while the dialog is open, the next recomposition reaches
    // this branch and the dialog closes itself.
    if (count == 0) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    // The singular title is used only when the count is exactly one.
    ModalPanel(if (count == 1) "1 Reaction" else "$count Reactions", 420, onClose) {
        reactionsDialogContent(m, members, peerImage, peerName)
    }
}

/**
 * Rows are ordered as your own reaction, then the peer's, then group reactions in the message's
 * order. The 420 dp cap with vertical scrolling keeps long lists inside the panel.
 */
@Composable
private fun reactionsDialogContent(
    message: UiMessage,
    members: List<PeersApi.PeerProfile>,
    peerImage: String?,
    peerName: String,
) {
    val scroll = rememberScrollState()
    Column(
        Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // 1-on-1: your own and the peer's single reaction.
        message.reaction?.takeIf { it.isNotEmpty() }?.let { r ->
            ReactionEntry(r, Identity.name(), Identity.imageBase64())
        }
        // An empty peer name, from neither the friend list nor the fetch, shows as Peer.
        message.peerReaction?.takeIf { it.isNotEmpty() }?.let { r ->
            val name = peerName.ifEmpty { "Peer" }
            ReactionEntry(r, name, peerImage)
        }
        // Group reactions — one entry per member, names/avatars resolved by peerId.
        if (message.groupReactions.isNotEmpty()) {
            // Members are indexed by uuid once per composition. The name falls through member
            // profile, friend entry, the reaction's stored name, then Peer. The avatar uses the
            // profile, then the friend, otherwise none.
            val membersById = members.associateBy { it.uuid }
            message.groupReactions.forEach { r ->
                val profile = membersById[r.uuid]
                val asFriend = UiState.friends.firstOrNull { it.id == r.uuid }
                ReactionEntry(r.emoji, (profile?.name ?: asFriend?.name ?: r.name).ifEmpty { "Peer" },
                    profile?.imageBase64 ?: asFriend?.imageBase64)
            }
        }
    }
}

/** One reaction row: avatar + name, and the emoji bubble at the right edge. */
@Composable
private fun ReactionEntry(emoji: String, name: String, imageBase64: String?) {
    // The name takes the remaining width through weight, which pushes the emoji bubble to the
    // right edge.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarThumb(40, imageBase64 = imageBase64)
        Text(name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Box(
            Modifier
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.08f))
                .border(1.dp, Color.White.copy(alpha = 0.12f), CircleShape)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(emoji, fontSize = 16.sp)
        }
    }
}

/** Full-screen image viewer; clicking the backdrop or the X closes it. */
@Composable
fun ImageViewerDialog(imageBase64: String, onClose: () -> Unit) {
    // rememberBase64Image supplies the bitmap. A null result shows only the backdrop and the
    // controls.
    val img = rememberBase64Image(imageBase64)
    // Rotation in quarter turns, changed only by the rotate buttons.
    var quarterTurns by remember(imageBase64) { mutableStateOf(0) }
    // The target angle is quarterTurns × 90, for example 3 gives 270 degrees. Changes animate over
    // 200 ms.
    val angle by animateFloatAsState(targetValue = quarterTurns * 90f, animationSpec = tween(200), label = "rotate")
    // Dimmed backdrop; clicking anywhere outside the button controls closes the viewer.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .plainClickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        if (img != null) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                // On odd quarter turns the image is laid out with swapped bounds so it still fits once rotated.
                val sideways = quarterTurns % 2 != 0
                // Example: in an 800×600 space with one quarter turn, the image is sized 600 wide
                // by 800 tall. Rotated, it then covers 800×600 on screen.
                val boxWidth = if (sideways) maxHeight else maxWidth
                val boxHeight = if (sideways) maxWidth else maxHeight
                Image(
                    bitmap = img,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(boxWidth, boxHeight).rotate(angle),
                )
            }
        }
        // Close button, top-left.
        val closeBg = Color.White.copy(alpha = 0.5f)
        // The close button sits top-left inside the backdrop and calls the same onClose with its
        // own click handler.
        Box(
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(20.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(closeBg)
                    .plainClickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.Black, modifier = Modifier.size(18.dp))
        }
        // Rotate controls, bottom-right.
        Row(
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 20.dp, bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each triple holds the icon, the turn delta and the content description, so one loop
            // renders both buttons.
            for ((icon, delta, label) in listOf(
                Triple(Icons.AutoMirrored.Filled.RotateLeft, -1, "Rotate left"),
                Triple(Icons.AutoMirrored.Filled.RotateRight, 1, "Rotate right"),
            )) {
                Box(
                    modifier =
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .border(0.5.dp, Color.White.copy(alpha = 0.25f), CircleShape)
                            .plainClickable {
                                // mod keeps the count in 0..3 even when it goes negative. From 0,
                                // a left turn gives (0 − 1).mod(4) = 3, whereas % would give −1.
                                quarterTurns = (quarterTurns + delta).mod(4)
                            },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        icon,
                        contentDescription = label,
                        tint = Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun FullTextDialog(text: String, onClose: () -> Unit) {
  // Positional arguments: 640 dp wide with onClose as the close callback. RichText.annotate turns
  // the raw text into an annotated string before display.
  ModalPanel("Message", 640, onClose) {
    Box(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        // Bounded height with scrolling; selectable so the full text can be copied.
        SelectionContainer {
            Text(
                RichText.annotate(text),
                color = Color.White, fontSize = 15.sp, lineHeight = 21.sp,
            )
        }
    }
  }
}

// A captured image goes out as an image message; otherwise the picked files are sent.
private fun confirmSendDialogSend(d: Dialog.ConfirmSend, onClose: () -> Unit, messageState: MutableState<String>) {
    val message by messageState
    // The trimmed message may be empty. Both send paths accept it as is.
    val text = message.trim()
    // When d.image is set, the files list is not sent at all; only the converted image goes out.
    if (d.image != null) {
      // Media.toPeerJpegBase64 converts the image, which is sent to d.key as a one-element list
      // with the text.
      UiState.sendImagesTo(d.key, listOf(Media.toPeerJpegBase64(d.image)), text)
    } else {
      SendTo.send(d.files, listOf(d.key), text)
    }
    // d.onSent runs after the send call returns and before the dialog closes.
    d.onSent()
    onClose()
}

// Callbacks (launch the actions the dialogs collect)
private fun addToCallFromDialog(sel: List<String>, text: String) = UiState.addToCall(sel)
/**
 * The cast holds because DialogHost calls this only from the Dialog.Forward branch. Any other
 * Dialog would throw ClassCastException.
 */
private fun forwardFromDialog(d: Dialog, sel: List<String>, text: String) {
    UiState.forward((d as Dialog.Forward).message, sel, text)
    // The toast is queued right after UiState.forward returns.
    UiState.showToast("Forwarded")
}
/**
 * The cast holds because this is called only from the ShareFiles branch. The picked ids may
 * include groups, since that panel sets includeGroups.
 */
private fun shareFilesFromDialog(d: Dialog, sel: List<String>, text: String) {
    SendTo.send((d as Dialog.ShareFiles).files, sel, text)
}
/**
 * Callback for the invite switch. Writing the holder recomposes InviteDialog, which rebuilds the
 * text and the link.
 */
private fun inviteAlsoFriendChanged(alsoFriend: MutableState<Boolean>, checked: Boolean) { alsoFriend.value = checked }

// Add-by-code dialog: type the peer's 6-character code
@Composable private fun AddByCodeDialogContent(focus: FocusRequester, onClose: () -> Unit, codeState: MutableState<String>) {
    // Delegates to the holder created in AddByCodeDialog, so the code survives recompositions of
    // this content.
    var code by codeState
    // Each edit drops characters that are not letters or digits and keeps at most six. For
    // example, pasting ab-12 cd9 yields ab12cd, with letter case unchanged.
    PanelField(code, { input ->
        code = input.filter { it.isLetterOrDigit() }.take(6)
    }, placeholder = "Peer Code",
        textStyle = TextStyle(color = Color.White, fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center),
        center = true, focus = focus)
    Spacer(Modifier.height(18.dp))
    Text(
        W("Ask your Friend for the 6-character Peer Code displayed below their profile picture on the Settings screen."),
        color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp, lineHeight = 18.sp)
    Spacer(Modifier.height(18.dp))
    // Enabled only at exactly six characters. The code is sent as typed, then the dialog closes.
    PanelButton("Send request", enabled = code.length == 6) {
        FriendManager.sendRequestByCode(code)
        onClose()
    }
}

@Composable
private fun InviteDialogContent(inviteText: String, onDismiss: () -> Unit, alsoFriend: MutableState<Boolean>) {
    // The explanatory text is static. Only the preview below changes with the switch.
    Text("Send a WhatsApp invite. If they don't have the app, the link takes them to a " +
        "download page — then connects you once they join. No need to be nearby.",
        color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, lineHeight = 19.sp)
    Spacer(Modifier.height(20.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Become friends when they join", color = Color.White, fontSize = 17.sp,
            modifier = Modifier.weight(1f))
        // The switch writes through inviteAlsoFriendChanged, which changes the link flag and the
        // wording at once.
        Switch(checked = alsoFriend.value, onCheckedChange = { inviteAlsoFriendChanged(alsoFriend, it) },
            colors = SwitchDefaults.colors(checkedTrackColor = Brand.orange))
    }
    Spacer(Modifier.height(16.dp))
    // Shows the exact text that both buttons below send or copy.
    Text(inviteText, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp)).padding(12.dp))
    Spacer(Modifier.height(18.dp))
    // URLEncoder produces form encoding, so spaces are replaced with %20 after encoding. For
    // example, hi you becomes hi+you and then hi%20you. A literal plus is already %2B, so the
    // replace leaves it alone. A failure to open the browser is caught, and the dialog still
    // closes.
    PanelButton("Send via WhatsApp", fill = Color(0.15f, 0.68f, 0.38f)) {
        // URLEncoder encodes spaces as '+', the link expects %20
        runCatching { Desktop.getDesktop().browse(
            URI("https://wa.me/?text=" + java.net.URLEncoder.encode(inviteText, "UTF-8").replace("+", "%20"))) }
        onDismiss()
    }
    Spacer(Modifier.height(10.dp))
    // copied lives in this content composable and starts false each time the dialog opens. Nothing
    // sets it back while the dialog stays open.
    var copied by remember { mutableStateOf(false) }
    PanelButton(if (copied) "Copied" else "Copy invite text",
        fill = Color.White.copy(alpha = 0.12f)) {
        // Puts the invite text on the AWT system clipboard as a plain StringSelection. Errors are
        // caught by runCatching.
        runCatching { java.awt.Toolkit.getDefaultToolkit().systemClipboard
            .setContents(java.awt.datatransfer.StringSelection(inviteText), null) }
        copied = true
    }
}

// ── Camera chooser dialog ─────────────────────────────────────────────────────

@Composable
private fun Camera.DisposableEffectCamera() = DisposableEffect(this) { onDispose { stop() } }

/**
 * Renders one camera name inside a dropdown item.
 */
@Composable
private fun CameraNameRow(n: String) { Text(n) }

// Closes the camera menu, drops the last shot and stores the chosen camera.
private fun selectCamera(n: String,
    cameraPickerOpen: MutableState<Boolean>,
    lastShot: MutableState<BufferedImage?>,
    cameraName: MutableState<String>,
) {
    // Closes the menu and clears the shot, so the preview loop resumes once the new camera opens.
    // The name change restarts the open effect keyed on it, and the choice is saved through
    // Identity.saveCameraName.
    cameraPickerOpen.value = false; lastShot.value = null; cameraName.value = n
    Identity.saveCameraName(n)
}

// One menu item per known camera; clicking an item selects that camera.
@Composable
private fun ColumnScope.cameraMenuItems(
    cameras: MutableState<List<String>>,
    cameraMenu: MutableState<Boolean>,
    shot: MutableState<BufferedImage?>,
    cameraName: MutableState<String>,
) {
    // remember(n) keeps one click lambda per camera name across recompositions.
    cameras.value.forEach { n ->
        val onItemClick = remember(n) { { selectCamera(n, cameraMenu, shot, cameraName) } }
        DropdownMenuItem(
            text = { CameraNameRow(n) },
            onClick = onItemClick,
        )
    }
}

/**
 * Freezes whatever frame the camera last delivered. If none has arrived, the shot stays null and
 * nothing changes. Take photo is enabled only once a preview frame exists.
 */
private fun captureLatest(camera: Camera, shot: MutableState<BufferedImage?>) {
    shot.value = camera.latest
}

/**
 * A null shot skips the callback, but the dialog still closes.
 */
private fun confirmPhoto(onPhoto: (BufferedImage) -> Unit, onClose: () -> Unit, shot: MutableState<BufferedImage?>) {
    shot.value?.let(onPhoto)
    onClose()
}

/**
 * Writes the caption holder that lives in CameraDialog, so the caption keeps its value across
 * retakes.
 */
private fun updateCaption(caption: MutableState<String>, s: String) {
    caption.value = s
}

/**
 * The shot is sent as a one-element list after conversion by Media.toPeerJpegBase64. A null shot
 * sends nothing, and the dialog still closes.
 */
private fun sendPhoto(onClose: () -> Unit, shot: MutableState<BufferedImage?>, caption: MutableState<String>) {
    shot.value?.let {
        UiState.sendImages(listOf(Media.toPeerJpegBase64(it)), caption.value)
    }
    onClose()
}

// ── photo dialog ──

@Composable
private fun cameraDialogContent(
    camera: Camera,
    onPhoto: ((java.awt.image.BufferedImage) -> Unit)?,
    cameras: androidx.compose.runtime.MutableState<List<String>>,
    cameraName: androidx.compose.runtime.MutableState<String>,
    cameraMenu: androidx.compose.runtime.MutableState<Boolean>,
    shot: androidx.compose.runtime.MutableState<BufferedImage?>,
    preview: androidx.compose.runtime.MutableState<ImageBitmap?>,
    opened: androidx.compose.runtime.MutableState<Boolean?>,
    onClose: () -> Unit,
    caption: androidx.compose.runtime.MutableState<String>,
) {
    // camera picker (only when there's a real choice)
    if (cameras.value.size > 1) {
        // The row shows the active camera name. Clicking it opens the dropdown of all listed
        // cameras.
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
            Text("Camera:", color = Color.White.copy(0.6f), fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            Box(contentAlignment = Alignment.TopStart) {
                // The label prefers the selected name, then the stored one, then the first listed
                // camera. This branch requires more than one camera, so first() cannot throw.
                val active = cameraName.value.ifEmpty { Identity.cameraName().ifEmpty { cameras.value.first() } }
                Text(active, modifier = Modifier.plainClickable { cameraMenu.value = true },
                    color = Brand.orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                DropdownMenu(cameraMenu.value, { cameraMenu.value = false }) {
                    cameraMenuItems(cameras, cameraMenu, shot, cameraName)
                }
            }
        }
    }
    // preview or shot
    val img = shot.value?.let { remember(it) { it.toComposeImageBitmap() } } ?: preview.value
    // The box keeps a fixed 360 dp height, so the layout does not jump between the text states and
    // the image.
    Box(Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(14.dp)).background(Brand.surfacePlaceholder),
        contentAlignment = Alignment.Center) {
        // A failed open shows the error before anything else. A null image while opening shows the
        // opening text. The live preview is mirrored horizontally with scale −1 on x, while a
        // taken shot is drawn as captured.
        when {
            opened.value == false -> Text("No camera responded (a camera that hangs is skipped; pick another above).", color = Color.White.copy(0.6f))
            img == null -> Text("Opening camera…", color = Color.White.copy(0.6f))
            else -> Image(img, contentDescription = null,
                modifier = Modifier.fillMaxSize().scale(if (shot.value == null) -1f else 1f, 1f),
                contentScale = ContentScale.Fit)
        }
    }
    Spacer(Modifier.height(12.dp))
    // Three states: with no shot, Take photo; with a shot and onPhoto, Retake and Use photo; with
    // a shot and no onPhoto, a caption field, Retake and Send.
    if (shot.value == null) {
        // Positional arguments: enabled only once a preview frame has arrived, with a yellow fill
        // and black text.
        PanelButton("Take photo", preview.value != null, Brand.yellow, Color.Black) { captureLatest(camera, shot) }
    } else if (onPhoto != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Retake only clears the shot. The preview effect keyed on shot == null then restarts
            // polling.
            Box(Modifier.weight(1f)) { PanelButton("Retake", fill = Color.White.copy(0.12f)) { shot.value = null } }
            // When a callback is given, the photo goes back to the caller instead of being sent.
            Box(Modifier.weight(1f)) { PanelButton("Use photo", fill = Brand.orange) { confirmPhoto(onPhoto, onClose, shot) } }
        }
    } else {
        // The caption field appears only in send mode and writes through updateCaption.
        PanelField(caption.value, { updateCaption(caption, it) }, "Add a caption (optional)")
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // This Retake behaves like the one in picker mode and leaves the caption as typed.
            Box(Modifier.weight(1f)) { PanelButton("Retake", fill = Color.White.copy(0.12f)) { shot.value = null } }
            Box(Modifier.weight(1f)) { PanelButton("Send", fill = Brand.orange) {
                // Sends the shot as a peer-sized JPEG with the caption, which may be empty, then closes.
                sendPhoto(onClose, shot, caption)
            } }
        }
    }
}

// ── voice-message dialog ──

private fun stopVoiceRecording(
    recorder: VoiceRecorder,
    onClose: () -> Unit,
    result: androidx.compose.runtime.MutableState<Pair<String, Double>?>,
    state: androidx.compose.runtime.MutableState<String>,
) {
    // The result is stored before the state becomes done, so the done label already has the
    // duration. Setting done also ends the polling loop. A null result shows Too short and closes
    // the dialog.
    result.value = recorder.stop()
    state.value = "done"
    if (result.value == null) { UiState.showToast("Too short"); onClose() }
}

private fun sendVoiceRecording(
    onClose: () -> Unit,
    result: androidx.compose.runtime.MutableState<Pair<String, Double>?>,
) {
    // Sends only a non-null result: the first part as the audio and the second as its duration.
    // The dialog closes in either case.
    result.value?.let { (b64, dur) -> ChatManager.sendAudio(b64, dur) }; onClose()
}

// Content column of the voice dialog: mic icon, status text and the stop, discard and send buttons.
@Composable
private fun VoiceDialogContent(
    recorder: VoiceRecorder,
    onClose: () -> Unit,
    recState: MutableState<String>,
    recResultState: MutableState<Pair<String, Double>?>,
    recSecondsState: MutableState<Double>,
) {
    // Reads the holders once per composition. Button handlers write through the holders
    // themselves, not through these copies.
    val recResult = recResultState.value
    val recSeconds = recSecondsState.value

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The microphone turns red only while the state is recording.
        Icon(Icons.Filled.Mic, null, Modifier.size(56.dp), tint = if (recState.value == "recording") Color.Red else Color.White.copy(alpha = 0.5f))
        // The label depends on the state. Failed shows the no-microphone message. Done shows whole
        // seconds from the result, for example 12.7 gives Recorded 12 s. Starting and recording
        // show m:ss from the polled seconds, for example 75.4 gives 1:15.
        Text(
            when (recState.value) {
                "failed" -> "No microphone available (or access was denied)."
                "done" -> "Recorded ${recResult?.second?.toInt() ?: 0} s"
                else -> recSeconds.let { "%d:%02d".format((it / 60).toInt(), (it % 60).toInt()) }
            },
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        )
        // Starting and failed show no button here. The panel's close controls still dismiss the
        // dialog.
        when (recState.value) {
            "recording" -> PanelButton("Stop", fill = Color.Red) {
                stopVoiceRecording(recorder, onClose, recResultState, recState)
            }
            "done" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Discard only closes the dialog. The recorded result is dropped with the dialog's
                // state.
                Box(Modifier.weight(1f)) { PanelButton("Discard", fill = Color.White.copy(alpha = 0.12f), onClick = onClose) }
                Box(Modifier.weight(1f)) { PanelButton("Send", fill = Brand.orange) {
                    sendVoiceRecording(onClose, recResultState)
                } }
            }
        }
    }
}

/** Opens the Chat of a newly created group. */
fun startGroupChatFor(groupName: String, gid: Int) {
    // Passes the id first and the name second, the reverse of this function's parameters.
    ChatManager.startGroupChat(gid, groupName)
}

/** Creates a group of the selected Friends, with the name cut to 40 characters,
 *  and opens its Chat once the group id is known. */
fun createGroup(sel: List<String>, name: String) {
    // The 40-character cut happens before the name reaches GroupManager, and the same cut name is
    // used for the chat. For example, a 55-character name keeps its first 40.
    val groupName = name.take(40)
    // The callback receives the new group id and opens that group's chat.
    GroupManager.create(groupName, sel) { gid ->
        startGroupChatFor(groupName, gid)
    }
}

@Composable
fun friendPickPanelContent(
    includeGroups: Boolean,
    candidates: List<PickTarget>,
    inputPlaceholder: String?,
    inputRequired: Boolean,
    onSend: (List<String>, String) -> Unit,
    onClose: () -> Unit,
    search: MutableState<String>,
    selected: MutableState<Set<String>>,
    input: MutableState<String>,
) {
    var searchText = friendPickSearchText(search)
    // The placeholder mentions groups only when includeGroups is set.
    SearchField(
        searchText,
        { v -> setFriendPickSearch(search, v) },
        if (includeGroups) "Search Friends and Groups by name" else "Search Friends by name",
        Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(10.dp))
    // The empty message depends on the search: with nothing typed it says there are no candidates
    // at all. The grid below is still composed, with no items.
    if (candidates.isEmpty()) {
        Text(
            text = if (searchText.isEmpty()) "No Friends to add yet" else "No matches",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 13.sp,
        )
    }
    // Four fixed columns, capped at 320 dp tall, beyond which the grid scrolls on its own.
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // FriendPickItemKey receives an id extractor and the list. FriendPickContentType receives
        // FriendPickNullContentType and the list.
        items(
            candidates.size,
            key = FriendPickItemKey({ (it as PickTarget).id }, candidates),
            contentType = FriendPickContentType(FriendPickNullContentType, candidates),
        ) {
            friendPickItem(candidates[it], selected)
        }
    }
    Spacer(Modifier.height(14.dp))
    // The message field exists only when a placeholder is given. Otherwise the text stays empty
    // and onSend receives an empty string.
    if (inputPlaceholder != null) {
        PanelField(
            friendPickInputText(input),
            { v -> setFriendPickInput(input, v) },
            inputPlaceholder,
        )
        Spacer(Modifier.height(12.dp))
    }
    // The label shows the count, for example three picks give Send (3). The count includes picks
    // hidden by the current search.
    var sendLabel = if (friendPickSelected(selected).isEmpty()) "Send" else "Send (${friendPickSelected(selected).size})"
    // Sending needs at least one pick and, with inputRequired, non-blank text. For example, a
    // group name of only spaces keeps the button disabled.
    var canSend =
        friendPickSelected(
            selected,
        ).isNotEmpty() && (!inputRequired || friendPickInputText(
            input,
        ).isNotBlank())
    PanelButton(sendLabel, canSend) {
        // The trimmed text goes to onSend, then the panel closes itself, so callers do not close
        // it.
        onSend(friendPickSelected(selected).toList(), friendPickInputText(input).trim())
        onClose()
    }
}

/** Stores the edited confirm-send message. */
fun confirmMessageChange(message: MutableState<String>, it: String) {
    setConfirmMessage(message, it)
}

private fun setConfirmMessage(message: MutableState<String>, v: String) {
    message.value = v
}

// One pick tile: the avatar over the name, tinted while selected; a click toggles the selection.
@Composable
private fun friendPickItem(t: PickTarget, selected: MutableState<Set<String>>) {
    // Selection is checked by id, so a tile stays highlighted across filtering and re-sorting.
    val isSel = t.id in friendPickSelection(selected)
    Column(
        Modifier.fillMaxWidth()
            .background(if (isSel) Brand.orange.copy(alpha = 0.35f) else Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .plainClickable(onClick = FriendPickToggle(isSel, t, selected))
            .padding(vertical = 10.dp, horizontal = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Group tiles pass isGroup to AvatarThumb.
        AvatarThumb(52, t.isGroup, imageBase64 = t.imageBase64)
        Spacer(Modifier.height(6.dp))
        // Long names are cut to one line with an ellipsis, so all tiles keep the same height.
        Text(t.name, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * These two are internal, so code elsewhere in the module can read and replace the selection,
 * unlike the private accessors below.
 */
internal fun friendPickSelection(selected: MutableState<Set<String>>): Set<String> = selected.value

internal fun setFriendPickSelection(selected: MutableState<Set<String>>, v: Set<String>) {
    selected.value = v
}

private fun friendPickSelected(selected: MutableState<Set<String>>): Set<String> = selected.value

private fun friendPickSearchText(search: MutableState<String>): String = search.value

private fun setFriendPickSearch(search: MutableState<String>, v: String) {
    search.value = v
}

private fun friendPickInputText(input: MutableState<String>): String = input.value

private fun setFriendPickInput(input: MutableState<String>, v: String) {
    input.value = v
}

// Content of the confirm-send dialog: the optional image preview, the list of
// remaining files to send, the message field, the recipient line and the send button.
@Composable
private fun ConfirmSendDialogContent(
    preview: ImageBitmap?,
    d: Dialog.ConfirmSend,
    focus: FocusRequester,
    onClose: () -> Unit,
    firstImageFile: File?,
    message: MutableState<String>,
) {
    // The preview is capped at 300 dp high and fitted, which keeps its aspect ratio.
    if (preview != null) {
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = preview,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.heightIn(max = 300.dp).clip(RoundedCornerShape(14.dp)),
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    // The previewed image is shown above, so it is left out of the file list.
    val attached = if (preview != null) d.files.filterNot { it == firstImageFile } else d.files
    // With no files left to list, the list box and its spacer are skipped.
    if (attached.isNotEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 150.dp)
                .verticalScroll(rememberScrollState())
                .background(Color(0xFFFFFFFF).copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            attached.forEach { file ->
                Row(
                    modifier = Modifier.padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Description,
                        contentDescription = null,
                        tint = Brand.yellow,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        file.name,
                        color = Color.White,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Size in whole KiB, rounded down but at least 1. For example, 500 bytes show
                    // 1 KB and 5,000 bytes show 4 KB.
                    Text(
                        "${maxOf(1L, file.length() / 1024)} KB",
                        color = Color.White.copy(alpha = 0.55f),
                        fontSize = 12.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }

    // Edits go through confirmMessageChange into the holder created in ConfirmSendDialog.
    PanelField(
        value = message.value,
        onChange = { confirmMessageChange(message, it) },
        placeholder = "Add a message",
        focus = focus,
    )

    Spacer(Modifier.height(6.dp))
    // An empty name falls back to this chat.
    val recipient = d.name.ifEmpty { "this chat" }
    Text("To $recipient", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)

    Spacer(Modifier.height(12.dp))
    // confirmSendDialogSend reads the message holder at click time, so the latest edit is sent.
    PanelButton("Send") { confirmSendDialogSend(d, onClose, message) }
}
