package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Alert variant: a 3rd button only renders when a third label is provided. */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismissLabel: String = "Cancel",
    thirdLabel: String? = null,
    onThird: () -> Unit = {},
) {
    // The footer is only built when a third label is given, so the dismiss, third and confirm
    // buttons are laid out here. The spacer pushes the two destructive buttons to the right edge.
    // Without a third label, null is passed and ModalPanel gets no custom footer.
    val footer: (@Composable RowScope.() -> Unit)? = if (thirdLabel != null) {
        {
            PillButton(dismissLabel, ButtonVariant.Secondary, onDismiss)
            Spacer(Modifier.weight(1f))
            PillButton(thirdLabel, ButtonVariant.Destructive, onThird)
            PillButton(confirmLabel, ButtonVariant.Destructive, onConfirm)
        }
    } else null
    ModalPanel(title, 360, onDismiss, footer) {
        Text(message, color = Sheep.SecondaryForeground, fontSize = 13.sp)
    }
}

@Composable
fun DeleteFriendDialog(onDismiss: () -> Unit) {
    ConfirmDialog(
        UiState.str("delete_friend", "Delete Friend"),
        UiState.str(
            "delete_friend_confirm",
            "Are you sure you want to delete this friend? This will remove all chats and messages."
        ),
        UiState.str("confirm", "Confirm"),
        onConfirm = {
            UiState.activeChat?.let { UiState.deleteChat(it.key, onDismiss) }
        },
        onDismiss = onDismiss,
        dismissLabel = UiState.str("cancel", "Cancel"),
    )
}

/**
 * View Reactions: a "N Reactions" header over a flat list of profile rows
 * (avatar, name, emoji bubble at the right). Dismisses itself when the message
 * is gone or no reaction is left on it.
 */
@Composable
fun ReactionsDialog(messageId: String, onClose: () -> Unit) {
    val chat = UiState.activeChat
    val m = chat?.let { c -> UiState.messages(c.key).firstOrNull { it.id == messageId } }
    if (chat == null || m == null) {
        // Closing runs in an effect, never directly during composition. The dialog closes itself
        // if the chat or message is missing, including when the message is deleted while the
        // dialog is open.
        LaunchedEffect(Unit) { onClose() }
        return
    }
    val friend = UiState.friends.firstOrNull { it.id == chat.key }
    var peerName by remember { mutableStateOf(friend?.name ?: chat.name) }
    var peerImage by remember { mutableStateOf(friend?.imageBase64) }
    var members by remember { mutableStateOf(emptyList<PeersApi.PeerProfile>()) }
    // Resolve names/avatars of the reacting peers off the UI thread.
    LaunchedEffect(messageId) {
        val myId = Identity.peerId()
        // Group chats only load the member list, and only if there are group reactions. The early
        // return skips the one-on-one profile fetch.
        if (chat.groupId != null) {
            if (m.groupReactions.isNotEmpty()) {
                withContext(Dispatchers.IO) {
                    // A failed request leaves members empty, so group rows fall back to the raw
                    // peerId with no avatar.
                    runCatching { PeersApi.groupMembers(myId, chat.groupId!!) }
                }.onSuccess { members = it }
            }
            return@LaunchedEffect
        }
        // Fetches the profile only when no avatar is known yet. An existing peer name is kept; the
        // fetched name only fills an empty one.
        if (m.peerReaction != null && peerImage == null) {
            withContext(Dispatchers.IO) {
                runCatching { PeersApi.fetchProfile(myId, chat.key) }
            }.onSuccess { p ->
                peerImage = p.imageBase64
                if (peerName.isEmpty()) peerName = p.name
            }
        }
    }
    // Empty strings don't count as reactions. For example, 2 group reactions, a peer reaction "x"
    // and an own reaction "" give 3.
    val count = m.groupReactions.size + listOfNotNull(m.peerReaction, m.reaction).count { it.isNotEmpty() }
    // When the last reaction is removed while the dialog is open, it closes itself instead of
    // showing "0 Reactions".
    if (count == 0) {
        LaunchedEffect(Unit) { onClose() }
        return
    }
    ModalPanel(if (count == 1) "1 Reaction" else "$count Reactions", 420, onClose) {
        reactionsDialogContent(m, members, peerImage, peerName)
    }
}

@Composable
private fun reactionsDialogContent(
    message: UiMessage,
    members: List<PeersApi.PeerProfile>,
    peerImage: String?,
    peerName: String,
) {
    val scroll = rememberScrollState()
    // Long lists scroll within a 420dp cap rather than growing the panel.
    Column(
        Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // 1-on-1: your own and the peer's single reaction.
        message.reaction?.takeIf { it.isNotEmpty() }?.let { r ->
            ReactionEntry(r, UiState.myName, UiState.myImageBase64)
        }
        message.peerReaction?.takeIf { it.isNotEmpty() }?.let { r ->
            val name = peerName.ifEmpty { UiState.str("partner", "Partner") }
            ReactionEntry(r, name, peerImage)
        }
        // Group reactions — one entry per member, names/avatars resolved by peerId.
        if (message.groupReactions.isNotEmpty()) {
            // If a peerId appears twice in the member list, the last profile wins.
            val membersById = members.associateBy { it.peerId }
            message.groupReactions.forEach { (peerId, emoji) ->
                val profile = membersById[peerId]
                ReactionEntry(emoji, profile?.name ?: peerId, profile?.imageBase64)
            }
        }
    }
}

/** One reaction row: avatar + name, and the emoji bubble at the right edge. */
@Composable
private fun ReactionEntry(emoji: String, name: String, imageBase64: String?) {
    val colors = androidx.compose.material3.MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SetAvatar(10_001, imageBase64, name, 40, 20)
        // The weight takes all the free width, which keeps the emoji bubble at the right edge.
        Text(name, color = Sheep.Foreground, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Box(
            Modifier
                .clip(CircleShape)
                .background(colors.surface)
                .border(1.dp, Sheep.Border, CircleShape)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(emoji, fontSize = 16.sp)
        }
    }
}
