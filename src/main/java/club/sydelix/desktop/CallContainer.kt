package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.GroupCallSession

/**
 * The full-window call overlay: the group call (also a 1:1 call turned into one), else a group
 * call ringing here, else the 1:1 call.
 */
@Composable
fun CallContainer() {
    val session = UiState.groupSession
    val ringing = UiState.groupIncoming
    if (session != null) GroupCallScreen(session)
    else if (ringing != null) GroupRingScreen(ringing)
    else OneToOneCallScreen()
}

/** The pill of a minimized 1:1 call; a tap brings the call back. */
@Composable
fun ReturnToCallBanner(c: CallItem) {
    // A 1:1 call turned into a group call is shown by the group pill alone.
    if (UiState.groupSession?.externalPeer == c.peerId) return
    CallPill(Icons.Filled.Call, c.name, UiState.callMuted)
}

/** The pill of a minimized group call; a tap brings the call back. */
@Composable
fun ReturnToGroupCallBanner(s: GroupCallSession) {
    CallPill(Icons.Filled.Groups, s.name.ifEmpty { "Group call" }, UiState.groupMuted)
}

@Composable
private fun CallPill(icon: ImageVector, name: String, muted: Boolean) {
    Row(
        Modifier.widthIn(max = 360.dp).background(Brand.onlineGreen, RoundedCornerShape(50))
            .plainClickable { UiState.minimizeCall(false) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(18.dp), tint = Color.White)
        Text(
            "$name · tap to return", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false),
        )
        if (muted) MutedMicGlyph(20.dp, 1f)
    }
}
