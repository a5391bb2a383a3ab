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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextOverflow
import club.sydelix.shared.ContactMute
import club.sydelix.shared.W

// One friend's row: avatar, name, system badge, presence and action buttons.
@Composable
private fun FriendRow(f: FriendItem) {
    Row(
        Modifier.fillMaxWidth()
            .background(Brand.FriendCard, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The muted set is collected as state, so the marker appears or disappears as soon as the
        // mute list changes.
        val mutedKeys by ContactMute.muted.collectAsState()
        Box {
            AvatarThumb(46, imageBase64 = f.imageBase64) { UiState.dialog = Dialog.Profile(f.id) }
            // The marker appears only while this friend is muted, and tapping it unmutes them
            // right away.
            if (f.id in mutedKeys) MutedMarker(BadgeInk.marker(Brand.FriendCard)) { ContactMute.setMuted(f.id, false) }
        }
        // An empty name falls back to a translated "Friend". Tapping the name opens a different
        // action from tapping the avatar.
        Text(
            f.name.ifEmpty { W("Friend") },
            Modifier.weight(1f).plainClickable { UiState.friendNameAction(f) },
            color = SurfaceInk.onTint(Brand.FriendCard),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The badge is shown only when a system name is set. Its colour comes from systemId, not
        // the name.
        if (f.systemName.isNotEmpty()) SystemBadge(f.systemName, BrandTheme.palette(f.systemId).base, uppercase = false, scale = 0.9f)
        LedDot(false, f.online)
        // The second action starts a group call whose only starting member is this friend.
        CallButtonPair(
            { DmCallAction(f.id) },
            { GroupCallAction(listOf(f.id)) },
        )
        RoundIconButton(
            Icons.AutoMirrored.Filled.Message,
            badge = f.unread,
            onClick = { UiState.openChat(ChatTarget(f.id, f.name)) },
        )
    }
}
