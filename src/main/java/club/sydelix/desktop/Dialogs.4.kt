package club.sydelix.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.Identity
import club.sydelix.shared.W

@Composable
private fun AddByCodeDialog(onClose: () -> Unit) {
    var code by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // This runs once, when the dialog first appears.
    LaunchedEffect(Unit) { focus.requestFocus() }
    ModalPanel(W("Friend Request"), onDismiss = onClose) {
    // The code is parsed again at send time. The dialog closes even if nothing was sent.
    val send = {
        val peer = Identity.parsePeer(code)
        if (peer != null) MeshBridge.sendFriendReq(peer.first)
        onClose()
    }
    // This is recomputed on every recomposition, so the button and Enter are enabled only while
    // the current text parses.
    val ok = Identity.parsePeer(code) != null
    Text("Paste code, peer ID, or peers: link")
    Box(Modifier.height(8.dp))
    BasicTextField(
        code, { code = it }, size = 11.sp, color = Identity.WHITE, placeholder = "A1B2C3D4  or  peers:c9264be8…", singleLine = true,
        modifier = Modifier.fillMaxWidth().focusRequester(focus).onPreviewKeyEvent { ev ->
            // Escape closes the dialog while the field has focus.
            if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape) { onClose(); true } else false
        },
        onKeyEvent = { ev ->
            if (ev.type == KeyEventType.KeyDown && ev.key == Key.Enter && ok) { send(); true } else false
        }
    )
    Box(Modifier.height(2.dp).fillMaxWidth().background(Identity.WHITE))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Btn("Send Request", onClick = send, variant = BtnVariant.PRIMARY, disabled = !ok)
        Btn("Cancel", onClick = onClose)
    }
}
}

@Composable
private fun InviteDialog(onClose: () -> Unit) {
    var alsoFriend by remember { mutableStateOf(true) }
    var copied by remember { mutableStateOf(false) }
    // An empty name falls back to a generic sender.
    val me = Identity.name().ifEmpty { "A friend" }
    // The friend flag is added only when the checkbox is on. The QR code, the preview text, Copy
    // and Share all use this one message.
    val link = "https://invite.app.example/invite/${Identity.peerId()}${if (alsoFriend) "?friend=1" else ""}"
    val text = (if (alsoFriend) "$me wants to connect with you on PEERS.CLUB \uD83D\uDC4B" else "$me invited you to PEERS.CLUB \uD83D\uDC4B") +
        "\nGet the app and connect with me:\n" + link

    ModalPanel("Invite to PEERS.CLUB", onDismiss = onClose) {
    Text("Scan with your phone, or share the link.")

    // QR code of the invite text, drawn run by run into a fixed 160dp box.
    Box(Modifier.padding(vertical = 12.dp).size(160.dp).background(Color.White).padding(8.dp)) {
        val m = Identity.QR_SIZE
        Canvas(Modifier.fillMaxSize()) {
            // Each module is the smaller side of the 144dp canvas (160dp minus 8dp padding on each
            // side) divided by QR_SIZE. If QR_SIZE were 29, a module would be about 4.97dp wide.
            val px = minOf(size.width, size.height) / m
            // Only dark runs are drawn; light runs show the white background. Each run is one
            // rectangle len modules wide rather than one per module.
            Identity.eachRun(text) { x, y, len, dark ->
                if (dark) drawRect(Color.Black, Offset(x * px, y * px), androidx.compose.ui.geometry.Size(px * len, px))
            }
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 10.dp)) {
        Checkbox(alsoFriend, {
            alsoFriend = it
            // The message changes with this toggle, so an earlier copy no longer matches it.
            copied = false
        })
        Text(text, size = 10.sp, color = Identity.TEXT_DIM, modifier = Modifier.weight(1f))
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Btn(if (copied) "Copied" else "Copy Link", onClick = {
            Identity.copyToClipboard(text)
            copied = true
        }, variant = BtnVariant.PRIMARY)
        Btn("Share\u2026", onClick = {
            Platform.shareText(text)
        })
        Btn("Close", onClick = onClose)
    }
}
}
