package club.sydelix.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.FriendManager
import club.sydelix.shared.PeersApi
import club.sydelix.shared.W
import coil3.compose.AsyncImage

// ── Reaction list user row ──────────────────────────────────────────────

@Composable private fun ReactionsRow(image: String, name: String, emoji: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarThumb(size = 44, highlight = false, url = image)
        Spacer(Modifier.width(12.dp))
        Text(name, color = Color.White, fontSize = 16.sp,
            modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(emoji, fontSize = 24.sp)
    }
}

// ── Dialog content ──────────────────────────────────────────────────────

// Reaction list dialog: who reacted to a message
@Composable private fun ReactionsDialogContent(vm: UiState) {
    // This is only valid while the open dialog is a Reactions dialog; any other kind throws here.
    val d = vm.dialog!! as Dialog.Reactions
    // If the message is no longer loaded, nothing is drawn.
    val msg = vm.messages.firstOrNull { it.id == d.messageId } ?: return
    var peerName by remember { mutableStateOf<String?>(null) }
    var peerImage by remember { mutableStateOf<String?>(null) }
    var members by remember { mutableStateOf<List<PeersApi.PeerProfile>?>(null) }
    // Keyed on the message id, so the fetches run again only when a different message is shown.
    LaunchedEffect(d.messageId) {
        peerName = displayModel.fetchName(msg.senderPeerId)
        peerImage = displayModel.fetchImage(msg.senderPeerId)
        // For 1:1 chats members stays null, and every row uses the peer's name and image.
        if (msg.isGroup) members = NetworkModel.fetchRoomMembers(msg.chatRoomId).values.toList()
    }
    msg.reactions.forEach { reaction ->
        // Group reactions name the reactor among the room members; 1:1s come from the peer
        val member = members?.firstOrNull { it.id == reaction.whoId }
        // Until the fetches finish, rows show an empty name and image.
        ReactionsRow(member?.imageUrl ?: peerImage.orEmpty(), member?.name ?: peerName.orEmpty(), reaction.emoji)
    }
}

// Fullscreen image viewer: rotate button
@Composable private fun ColumnScope.ImageViewerContent(vm: UiState) {
    // The turn count only ever grows, so each press animates a further 90° forward. Five presses
    // give 450°, which looks the same as 90°. Wrapping at 360 would make the fourth press spin
    // back through 270°.
    var quarterTurns by remember { mutableStateOf(0) }
    val angle by animateFloatAsState(quarterTurns * 90f)
    AsyncImage(
        vm.dialog!!.url, contentDescription = null, contentScale = ContentScale.Fit,
        modifier = Modifier.fillMaxWidth().heightIn(max = 600.dp)
            .graphicsLayer { rotationZ = angle }, onFailure = {})
    DialogTextButton("Rotate",
        modifier = Modifier.align(Alignment.CenterHorizontally)) { quarterTurns++ }
}

// Callbacks (launch the actions the dialogs collect)
private fun addToCallFromDialog(sel: List<PeersApi.PeerProfile>, text: String) = UiState.addToCall(sel)
private fun forwardFromDialog(d: Dialog, sel: List<PeersApi.PeerProfile>, text: String) {
    // Throws unless the dialog is a Forward dialog.
    UiState.forward((d as Dialog.Forward).message, sel, text)
    UiState.showToast("Forwarded")
}
private fun shareFilesFromDialog(d: Dialog, sel: List<PeersApi.PeerProfile>, text: String) {
    SendTo.send((d as Dialog.ShareFiles).files, sel, text)
}
private fun inviteAlsoFriendChanged(alsoFriend: MutableState<Boolean>, checked: Boolean) { alsoFriend.value = checked }

// Add-by-code dialog: type the peer's 6-character code
@Composable private fun AddByCodeDialogContent(focus: FocusRequester, onClose: () -> Unit, codeState: MutableState<String>) {
    var code by codeState
    // Pasted text is stripped to letters and digits before the 6-character cap. "ab-12 cd 9"
    // becomes "ab12cd".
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
    // The button is enabled only at exactly 6 characters. The input filter never lets the code
    // grow longer.
    PanelButton("Send request", enabled = code.length == 6) {
        // The request is sent before the dialog closes.
        FriendManager.sendRequestByCode(code)
        onClose()
    }
}
