package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import club.sydelix.shared.ContactMute

@Composable
private fun GroupRow(g: GroupItem) {
    // Built once so the name and the message button open the same chat.
    val target = ChatTarget(g.key, g.name, g.id)
    Row(
        Modifier.fillMaxWidth()
            .background(Brand.groupCard, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // `mutedKeys` is the whole muted-key set.
        val mutedKeys by ContactMute.muted.collectAsState()
        Box {
            // Tapping the avatar opens the group profile, not the chat.
            AvatarThumb(46, true, base64 = g.imageBase64, onClick = {
                UiState.setDialog(Dialog.GroupProfile(g.id))
            })
            // The marker shows only while this group's key is in the muted set, and tapping it
            // unmutes the group, so the icon doubles as the unmute control.
            if (g.key in mutedKeys) {
                MutedMarker(ring = BadgeInk.marker(Brand.groupCard)) { ContactMute.setMuted(g.key, false) }
            }
        }
        // An empty name falls back to "Group". The weight lets the name take the leftover width,
        // so the buttons keep their size.
        Text(
            text = g.name.ifEmpty { "Group" }, color = SurfaceInk.onTint(Brand.groupCard),
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).plainClickable { UiState.openChat(target) },
        )
        // Call buttons, laid out by the shared CallButtonPair.
        CallButtonPair({ primaryCallButton(g) }, { secondaryCallButton(g) })
        RoundIconButton(Icons.AutoMirrored.Filled.Message, Brand.green, g.unread, onClick = { UiState.openChat(target) })
    }
}
