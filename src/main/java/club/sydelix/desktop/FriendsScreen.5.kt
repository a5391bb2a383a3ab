package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One contact card: the whole card wears [canvas]; the photo panel sits on top, the name and about
 *  line below it.
 *
 *  Everything drawn over the photo panel uses one "ink" picked by [BadgeInk]: from the image's corner
 *  for a full-bleed DM photo, else from the card's own [canvas] colour. */
@Composable
private fun PeerCard(
    name: String,
    about: String,
    canvas: Color,
    tint: Color,
    unread: Int,
    online: Boolean,
    group: Boolean = false,
    image: String? = null,
    peerId: String = "",
    /** The conference id of a group card. `0` for a DM. */
    groupId: Int = 0,
    onPhoto: () -> Unit = {},
    /** Fires on a click of the name block; when `null` that click opens the chat ([onChat]) instead. */
    onName: (() -> Unit)? = null,
    muted: Boolean = false,
    onUnmute: (() -> Unit)? = null,
    isAdmin: Boolean = false,
    onLeave: (() -> Unit)? = null,
    onChat: () -> Unit,
) {
    // A single large card and the compact grid card share one layout, only the sizes differ.
    val large = UiState.singleCardView
    // Clipping the whole column also rounds the photo panel's top corners.
    val corner = if (large) 28.dp else 20.dp
    // Plain numbers, not dp, handed to the photo panel as they are.
    val button = if (large) 60 else 38
    val edge = if (large) 14 else 8
    // A null image gives a null img, which makes the card not full-bleed.
    val img = rememberBase64Image(image)
    // A DM with a photo fills its panel edge to edge, so its ink is read from the image itself.
    val fullBleed = !group && img != null
    // img is non-null whenever fullBleed holds, so the corner read never sees a missing image;
    // groups and photo-less DMs take their ink from canvas.
    val ink = BadgeInk.card(if (fullBleed) BadgeInk.cornerIsDark(img) else BadgeInk.isDark(canvas))
    Column(
        Modifier
            .fillMaxWidth()
            .height(if (large) 410.dp else 256.dp)
            .clip(RoundedCornerShape(corner))
            .background(canvas)
    ) {
        // The photo panel: a group's takes all the height the name block leaves, a DM's has a fixed height.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .then(if (group) Modifier.weight(1f) else Modifier.height(if (large) 280.dp else 150.dp))
        ) {
            // Arguments are positional and many share a type (Boolean, lambdas), so a swap against
            // PeerCardPhotoPanel's parameter order still compiles; keep the order matched.
            PeerCardPhotoPanel(
                button, edge, large, fullBleed, img, onPhoto, group, isAdmin, ink, onLeave, muted,
                onUnmute, tint, unread, onChat, peerId, name, groupId, online,
            )
        }
        // The name and, for a DM, the about line below the photo panel.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (large) 16.dp else 10.dp,
                    vertical = if (large) 16.dp else 10.dp,
                )
                .plainClickable(onClick = onName ?: onChat)
        ) {
            // The name block sits on canvas, never on the photo, so its colour follows canvas even
            // for a full-bleed card.
            val textInk = SurfaceInk.onTint(canvas)
            // A group name may wrap onto a second line instead of being cut.
            Text(
                name.ifEmpty { if (group) "Group" else "Friend" },
                color = textInk,
                fontSize = if (large) 33.sp else 21.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (large) 36.sp else 24.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (group) 2 else 1,
            )
            // A group has no about line, so its weighted photo panel takes that height; a compact
            // DM keeps 256 - 150 = 106dp for this block.
            if (!group) {
                // Always two lines tall, so cards with and without an about line line up.
                Text(
                    about.ifEmpty { " " },
                    modifier = Modifier.padding(top = if (large) 6.dp else 3.dp),
                    color = textInk.copy(alpha = 0.8f),
                    fontSize = if (large) 22.sp else 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    minLines = 2,
                )
            }
        }
    }
}
