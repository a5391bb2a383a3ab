package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf

/**
 * Body of a peer card: the photo or placeholder disc, the call and message controls,
 * and the status badges (LED, favourite heart, muted bell, admin or leave marker).
 */
@Composable
private fun BoxWithConstraintsScope.PeerCardBoxContent(
    tint: Color,
    button: Int,
    peerId: String,
    group: Boolean,
    name: String,
    groupId: Int,
    edge: Int,
    isAdmin: Boolean,
    onLeave: (() -> Unit)?,
    online: Boolean,
    muted: Boolean,
    onUnmute: (() -> Unit)?,
    unread: Int,
    large: Boolean,
    img: ImageBitmap?,
    fullBleed: Boolean,
    onPhoto: () -> Unit,
    onChat: () -> Unit,
    ink: Color,
) {
    // Room for the button row is reserved below the circle; the circle gets the rest.
    val buttonZone = (button + edge).dp
    // Subtracting the button zone keeps the circle clear of the bottom row. With maxHeight 200dp,
    // button 44 and edge 8, usableH is 200 - 52 = 148dp. The floor of zero keeps a very short card
    // from producing a negative height.
    val usableH = (maxHeight - buttonZone).coerceAtLeast(0.dp)
    // The circle is the smaller of width and usable height, less a margin. With width 180dp and
    // usableH 148dp on a large card, d is 148 - 40 = 108dp.
    val d = (minOf(maxWidth, usableH) - if (large) 40.dp else 28.dp)
        .coerceAtLeast(0.dp)
    // fullBleed must only be passed with a non-null img, or the !! below throws.
    if (fullBleed) {
        // The image fills the whole card, with no placeholder disc and no fallback icon.
        Image(
            bitmap = img!!, null,
            modifier = Modifier.fillMaxSize().plainClickable(onClick = onPhoto),
            contentScale = ContentScale.Crop,
        )
    } else {
        // A group's placeholder disc is fainter than a contact's and shows the
        // Groups mark instead of the Person one.
        Box(Modifier.fillMaxWidth().height(usableH), contentAlignment = Alignment.Center) {
            // Clipping before the background and the click keeps both the tint and the tap area
            // round.
            Box(
                Modifier.size(d).clip(CircleShape)
                    .background(Color.White.copy(alpha = if (group) 0.25f else 0.42f))
                    .plainClickable(onClick = onPhoto),
                contentAlignment = Alignment.Center,
            ) {
                // The photo is cropped to fill the disc. Without one, the icon is drawn instead.
                if (img != null) Image(
                    bitmap = img, null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
                else Icon(
                    if (group) Icons.Filled.Groups else Icons.Filled.Person,
                    null, modifier = Modifier.size(if (large) 40.dp else 26.dp),
                    tint = Color.Black.copy(alpha = 0.5f),
                )
            }
        }
    }
    // The call pair and the message disc share one dim and sit along the bottom edge.
    Row(
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .padding(start = edge.dp, end = edge.dp, bottom = edge.dp)
            .alpha(0.55f),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The Row is declared after the photo, so the buttons draw over a full-bleed image.
        CallButtonPair(
            { peerCardCallButton1(tint, button, peerId, group, name, groupId) },
            { peerCardCallButton2(tint, button, peerId, group, name, groupId) },
        )
        // The message disc opens the conversation and carries the unread count.
        CardDisc(
            Icons.AutoMirrored.Filled.Message, tint, button, unread,
            onClick = onChat,
        )
    }
    // Badge glyph size and its somewhat larger tap target.
    val peerTile = if (large) 28 else 20
    // toInt truncates, so a large tile gives 28 * 1.3 = 36.4, which becomes 36.
    val tap = (peerTile * 1.3f).toInt()
    if (!group) {
        // Contacts show an online LED, the favourite heart, and a bell when muted.
        Box(Modifier.align(Alignment.TopStart).padding(if (large) 12.dp else 8.dp)) {
            LedDot(false, online, if (large) 24 else 17)
        }
        // The heart sits at the top end, with the bell stacked under it.
        Column(
            Modifier.align(Alignment.TopEnd).padding(if (large) 6.dp else 4.dp),
            // Centre the bell under the heart.
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tapping the heart does the same as tapping the photo.
            Box(Modifier.size(tap.dp).plainClickable(onClick = onPhoto), contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Filled.Favorite, "Friend", modifier = Modifier.size(peerTile.dp)
                        .shadow(2.dp,
                            CircleShape, clip = false),
                    tint = Color(0xFFFF3B30),
                )
            }
            // The bell always shows when muted, but it only responds to taps when onUnmute is
            // given.
            if (muted) Box(
                Modifier.size(tap.dp).then(if (onUnmute != null)
                    Modifier.plainClickable(onClick = onUnmute) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.NotificationsOff, "Muted", modifier = Modifier.size(if (large) 26.dp else 20.dp),
                    tint = ink,
                )
            }
        }
    } else {
        // The admin mark takes precedence. The leave marker appears only for non-admins, and only
        // when onLeave is supplied.
        if (isAdmin) Icon(
            Icons.Outlined.AdminPanelSettings,
            "Group admin",
            modifier = Modifier.align(Alignment.TopStart)
                .padding(if (large) 10.dp else 7.dp).size(if (large) 26.dp else 20.dp)
                .plainClickable(onClick = onPhoto),
            tint = ink,
        )
        else if (onLeave != null) Icon(
            Icons.Filled.Block, "Leave group",
            modifier = Modifier.align(Alignment.TopStart)
                .padding(if (large) 10.dp else 7.dp).size(if (large) 24.dp else 18.dp)
                .plainClickable(onClick = onLeave),
            tint = ink,
        )
        // Groups have no LED, so the bell takes the top-end corner on its own.
        if (muted) Icon(
            Icons.Outlined.NotificationsOff, "Muted",
            modifier = Modifier.align(Alignment.TopEnd)
                .padding(if (large) 10.dp else 7.dp).size(if (large) 26.dp else 20.dp)
                .then(if (onUnmute != null) Modifier.plainClickable(onClick = onUnmute) else Modifier),
            tint = ink,
        )
    }
}
