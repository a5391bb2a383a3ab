package club.sydelix.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import club.sydelix.shared.ContactMute

/** Mute toggle bell — tap flips the muted state for [key]. */
@Composable
fun MuteBell(key: String, mutedTint: Color) {
    // Collecting as state recomposes this bell whenever the muted set changes, so the icon and the
    // toggle direction stay current.
    val muted by ContactMute.muted.collectAsState()
    val isMuted = muted.contains(key)
    Icon(
        imageVector = if (isMuted) Icons.Outlined.NotificationsOff
                      else Icons.Outlined.Notifications,
        contentDescription = if (isMuted) "Unmute" else "Mute",
        tint = if (isMuted) mutedTint else Color.Gray,
        modifier = Modifier.size(26.dp)
            .plainClickable { ContactMute.setMuted(key, !isMuted) },
    )
}

/** Muted overlay marker over a contact avatar: a crossed-out bell in a plain
 *  Box. When [onUnmute] is non-null the marker is clickable. */
@Composable
fun BoxScope.MutedMarker(
    ink: Color = Color.Black,
    onUnmute: (() -> Unit)? = null,
) {
    // The negative x offset pushes the marker left past the avatar's bottom-start corner, and y
    // drops it 11dp below. The 30dp box around the 16dp icon gives a larger tap area than the icon
    // alone.
    val baseModifier = Modifier
        .align(Alignment.BottomStart)
        .offset(x = (-16).dp, y = 11.dp)
        .size(30.dp)
    // With no callback, the empty Modifier leaves the marker non-clickable.
    val clickModifier = if (onUnmute != null) {
        Modifier.plainClickable { onUnmute() }
    } else {
        Modifier
    }
    Box(
        modifier = baseModifier.then(clickModifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.NotificationsOff,
            contentDescription = "Muted",
            tint = ink,
            modifier = Modifier.size(16.dp),
        )
    }
}
