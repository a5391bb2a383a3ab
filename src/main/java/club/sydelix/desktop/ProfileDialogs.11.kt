package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.PeersApi
import kotlin.Pair

// One member tile: the avatar, the name label and, for admins, the remove control.
@Composable
private fun memberTile(tiles: List<Pair<PeersApi.PeerProfile, Boolean>>, isAdmin: Boolean, adminUuid: String, armedMemberDelegate: MutableState<String>, groupId: Int, profile: PeersApi.GroupProfile, name: String, me: String, confirmDelegate: MutableState<PeersApi.PeerProfile?>, pendingInviteesDelegate: MutableState<List<String>>, membersDelegate: MutableState<List<PeersApi.PeerProfile>>, idx: Int, s: Dp) {
    // Each entry in tiles pairs a profile with whether that person is still a pending invitee.
    val m: PeersApi.PeerProfile = tiles[idx].component1()
    val pending: Boolean = tiles[idx].component2()
    // Admins can remove pending invitees and any member other than the admin.
    val removable: Boolean = isAdmin && (pending || m.uuid != adminUuid)
    // A tile shows as armed only when it is removable. A stored uuid that matches a non-removable
    // tile therefore draws no remove control.
    val armed: Boolean = removable && (readArmedMember(armedMemberDelegate) == m.uuid)
    // The avatar circle is s - 12.dp because the column's 6.dp padding takes that much across.
    Box(modifier = Modifier.width(width = s), content = {
        androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth().background(color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.07f), shape = RoundedCornerShape(12.dp)).padding(6.dp).plainClickable(enabled = removable, onClick = { onMemberTileClick(armed, m, armedMemberDelegate) }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, content = {
            Box(modifier = Modifier.size(size = (s - 12.dp)).clip(shape = CircleShape).border(width = 1.5.dp, color = Brand.yellow, shape = CircleShape), contentAlignment = Alignment.Center, content = {
                Box(modifier = Modifier.alpha(alpha = (if (pending) 0.5f else 1.0f)), content = { AvatarThumb(sizePx = (s - 12.dp).value.toInt(), ringPulse = false, imageBase64 = m.imageBase64); Unit })
                if (pending) {
                    // The badge is 65% of the avatar and the glyph 60% of the badge. With s =
                    // 72.dp the avatar is 60.dp, the badge 39.dp and the glyph 23.4.dp.
                    val inner: Dp = (s - 12.dp) * 0.65f
                    val density: androidx.compose.ui.unit.Density = androidx.compose.ui.platform.LocalDensity.current
                    // Dp.toSp divides by the font scale, so the "?" keeps its size in dp and stays
                    // inside the badge whatever the user's text scale is.
                    val glyph: TextUnit = with (density) {
                        (inner * 0.6f).toSp()
                    }
                    // The badge is clickable only for admins. For them every pending tile is also
                    // removable.
                    Box(modifier = Modifier.size(size = inner).clip(shape = CircleShape).background(color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.45f)).plainClickable(enabled = isAdmin, onClick = { onPendingBadgeClick(m, confirmDelegate) }), contentAlignment = Alignment.Center, content = {
                        androidx.compose.material3.Text(text = "?", color = androidx.compose.ui.graphics.Color.White, fontSize = glyph, fontWeight = FontWeight.Bold, lineHeight = glyph)
                    })
                }
            })
            val label: String = if (m.uuid == me) "You" else m.name.ifEmpty { "Peer" }
            androidx.compose.material3.Text(text = label, modifier = Modifier.padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 0.dp).heightIn(min = 34.dp), color = if (pending) androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f) else androidx.compose.ui.graphics.Color.White, fontSize = 13.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
        })
        if (armed) {
            // The offset pushes the 24.dp remove button 6.dp past the tile's bottom-end corner.
            // The button exists only while the tile is armed.
            Box(modifier = Modifier.align(alignment = Alignment.BottomEnd).offset(x = 6.dp, y = 6.dp).size(size = 24.dp).background(color = Brand.orange, shape = CircleShape).plainClickable(onClick = { onRemoveClick(pending, groupId, profile, m, name, armedMemberDelegate, pendingInviteesDelegate, membersDelegate) }), contentAlignment = Alignment.Center, content = {
                Icon(imageVector = Icons.Filled.Delete, contentDescription = "Remove from group", modifier = Modifier.size(size = 13.dp), tint = androidx.compose.ui.graphics.Color.White)
            })
        }
    })
}
