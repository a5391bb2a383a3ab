package club.sydelix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.onvoid.webrtc.media.video.VideoTrack

// Self-view miniature: the local video feed with a badge on top, in a clickable rounded frame.
@Suppress("LongParameterList")
@Composable
private fun SelfMiniature(
    track: VideoTrack,
    mirror: Boolean,
    badge: String,
    color: Color,
    fill: Float,
    muted: Boolean,
    onClick: () -> Unit,
) {
    // The clip uses the same 12dp shape as the border, so the video corners are rounded to match
    // the frame.
    Box(
        modifier = Modifier
            .size(MINIATURE_WIDTH, MINIATURE_HEIGHT)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .plainClickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Box draws children in order, so the video goes first and the badge declared after it
        // stays on top.
        VideoView(track = track, mirror = mirror, modifier = Modifier.fillMaxSize())
        // The badge overrides the Box's TopStart default and sits centred at the top, inset 6dp
        // from the top edge and 4dp on each side.
        SystemBadge(
            text = badge,
            color = color,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 6.dp)
                .padding(horizontal = 4.dp),
            fill = fill,
            muted = muted,
        )
    }
}
