package club.sydelix.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi

@Composable
fun ReactionsDialog(messageId: String, onClose: () -> Unit) {
    // If no message has this id, the dialog draws nothing.
    val m = UiState.messages.firstOrNull { it.id == messageId } ?: return
    // Group members and the 1:1 peer's name/avatar, fetched on open to name the reactors.
    var peerName by remember { mutableStateOf("") }
    var peerImage by remember { mutableStateOf<String?>(null) }
    var members by remember { mutableStateOf(emptyList<PeersApi.PeerProfile>()) }
    LaunchedEffect(Unit) {
        // A failed fetch leaves members empty, so names fall back to friends and to the reaction's
        // own name; entries that are not PeerProfile are dropped.
        runCatching { ApiClient.momMembers(m.groupId, Identity.pseudonym()) }
            .onSuccess { r -> members = (r["members"] as? List<*>)?.filterIsInstance<PeersApi.PeerProfile>().orEmpty() }
        // The 1:1 peer is taken to be the message sender.
        UiState.friends.firstOrNull { it.id == m.senderPseudonym }?.let {
            peerImage = it.imageBase64; peerName = it.name
        }
    }
    ModalDialog(title = { Txt("Reactions") }, onDismiss = onClose, actions = {
        OutlinedButton(onClick = { onClose() }) { Txt("Close") }
    }) {
        // One reactor row: avatar + "<name>: <reaction>".
        @Composable
        fun row(imageBase64: String?, name: String, emoji: String) {
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(imageBase64, 22.dp); Spacer(Modifier.width(8.dp))
                Txt("$name: $emoji", color = onFa, fontSize = 13.sp)
            }
        }
        Column(Modifier.fillMaxWidth().heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
            // One row per reactor: group reactions, then the 1:1 peer, then our own reaction.
            m.groupReactions.forEach { r ->
                val member = members.firstOrNull { it.uuid == r.uuid }
                val asFriend = UiState.friends.firstOrNull { it.id == r.uuid }
                // The name comes from the group member, then the friend entry, then the name
                // carried on the reaction, and "Peer" if all of these are empty.
                row(member?.imageBase64 ?: asFriend?.imageBase64, (member?.name ?: asFriend?.name ?: r.name).ifEmpty { "Peer" }, r.emoji)
            }
            // An empty reaction string counts as no reaction and gets no row.
            m.peerReaction?.takeIf { it.isNotEmpty() }?.let { row(peerImage, peerName.ifEmpty { "Peer" }, it) }
            m.reaction?.takeIf { it.isNotEmpty() }?.let { row(Identity.imageBase64(), "You", it) }
        }
    }
}

// Full-screen image viewer: renders the photo big + centered, fitted to the canvas; click outside closes.
@Composable
fun ImageViewerDialog(imageBase64: String, onClose: () -> Unit) {
    // Decoding runs once per image string; a null result shows the unavailable message instead of
    // the picture.
    val img = remember(imageBase64) { ImageCompose.bitmapFromBase64(imageBase64) }
    // 90° turns for odd photos, reset per opened photo via the key.
    var quarterTurns by remember(imageBase64) { mutableStateOf(0) }
    // The angle follows the raw turn count without wrapping, so going from 0 to -1 animates to -90
    // rather than a long swing to 270.
    val angle by animateFloatAsState(quarterTurns * 90f)
    // A click-through-free layer behind the card closes the viewer; the card draws above it.
    BaselineFrame(centered = true) {
        Box(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose))
            Column(Modifier.align(Alignment.Center).padding(16.dp).border(1.dp, border, Shapes.card).background(card).padding(12.dp).widthIn(min = 360.dp)) {
                if (img == null) {
                    Txt("Image unavailable", color = danger, fontSize = 13.sp)
                } else {
                    // Fit the bitmap inside the box: swap the box sides when turned 90°, then scale by
                    // the tighter fit.
                BoxWithConstraints(Modifier.widthIn(max = 760.dp).heightIn(max = 540.dp), contentAlignment = Alignment.Center) {
                    // quarterTurns can go negative, and in Kotlin -1 % 2 is -1, so testing != 0
                    // rather than == 1 keeps odd negative turns counted as turned.
                    val turned = quarterTurns % 2 != 0
                    val boxW = if (turned) maxHeight else maxWidth
                    val boxH = if (turned) maxWidth else maxHeight
                    // Pixels are treated as dp and the tighter ratio wins. A 1600×1200 image in a
                    // 760×540 box gives min(0.475, 0.45) = 0.45, so 720×540; turned, the box reads
                    // 540×760, giving 0.3375, so 540×405, which shows as 405×540 after rotation.
                    val scale = minOf(boxW.value / img.width, boxH.value / img.height)
                    Image(bitmap = img, contentDescription = null, contentScale = ContentScale.Fit,
                        modifier = Modifier.size((img.width * scale).dp, (img.height * scale).dp)
                            .graphicsLayer { rotationZ = angle })
                }
                }
                Spacer(Modifier.height(10.dp))
                // Rotate back and forth by a quarter turn.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    for (delta in intArrayOf(-1, 1)) {
                        OutlinedButton(onClick = { quarterTurns += delta }) { Txt(if (delta < 0) "⟲" else "⟳") }
                    }
                }
            }
        }
    }
}

@Composable
fun FullTextDialog(text: String, onClose: () -> Unit) {
    ModalDialog(onDismiss = onClose) {
        // Bounded height with scrolling; selectable so the full text can be copied.
        SelectionContainer {
            Text(
                RichText.annotate(text),
                color = Color.White, fontSize = 15.sp, lineHeight = 21.sp,
                modifier = Modifier.fillMaxWidth().heightIn(max = 540.dp).verticalScroll(rememberScrollState()),
            )
        }
    }
}
