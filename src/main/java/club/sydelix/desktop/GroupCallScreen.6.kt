package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.GroupCallManager

// Placeholder tile for a participant without video: icon, optional caption and a badge on top.
@Composable
private fun CallNoVideoTile(
    badge: String, color: Color, fill: Float, modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Filled.VideocamOff, caption: String = "No Video",
    muted: Boolean = false,
) {
    // The border uses the same 12dp shape as the clip, so the outline follows the rounded corners.
    Box(
        modifier = modifier
            .size(MINIATURE_WIDTH, MINIATURE_HEIGHT)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF212121))
            .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(30.dp), Color.White.copy(alpha = 0.4f))
            // An empty caption leaves only the icon, centred in the tile.
            if (caption.isNotEmpty()) {
                Text(
                    caption,
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
        // Declared after the Column so the Box draws the badge above the icon and caption.
        SystemBadge(
            label = badge,
            color = color,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 6.dp).padding(horizontal = 4.dp),
            speaking = fill,
            muted = muted,
        )
    }
}

// ------- Group call participant accessors -------
private fun camOn(sess: club.sydelix.shared.GroupCallSession, pid: String): Boolean =
    if (pid == sess.externalPeer) UiState.callRemoteCameraOn
    else GroupCallManager.isCameraOn(pid, UiState.groupRemoteCameras)

/**
 * The external peer's video comes from the one-to-one call state rather than the group map. Any
 * other id missing from groupRemoteVideos yields null.
 */
private fun trackOf(sess: club.sydelix.shared.GroupCallSession, pid: String): dev.onvoid.webrtc.media.video.VideoTrack? =
    if (pid == sess.externalPeer) UiState.remoteVideo
    else UiState.groupRemoteVideos[pid]

/**
 * Same split as camOn: the external peer uses callRemoteMuted, and anyone else counts as muted
 * only when listed in groupRemoteMuted.
 */
private fun isMuted(sess: club.sydelix.shared.GroupCallSession, pid: String): Boolean =
    if (pid == sess.externalPeer) UiState.callRemoteMuted
    else pid in UiState.groupRemoteMuted
