package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A pinned tile: the streamer's name and live status over the most recent
 * frame.
 */
@Composable
private fun PinnedCard(
    tile: RemoteTile,
    onClick: () -> Unit,
    height: Dp = 460.dp,
) {
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(height)
                .background(SurfaceInk.tileBg, RoundedCornerShape(14.dp))
                .border(2.dp, SurfaceInk.tileRing, RoundedCornerShape(14.dp))
                .plainClickable(true, onClick = onClick),
    ) {
        // Image returns Unit, so `let` yields non-null whenever a bitmap exists and the elvis
        // branch runs only while no frame has arrived.
        tile.bitmap?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = "${friendlyName(tile.peerId)} screen",
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize(),
            )
        } ?: Text(
            "Waiting for a frame…",
            color = SurfaceInk.onTintMuted(SurfaceInk.tileBg),
            modifier = Modifier.align(Alignment.Center),
        )
        // Declared after the frame so it draws on top of it. The padding before the background
        // insets the pill 12dp from the tile edge, and the padding after it is the pill's inner
        // space. A 999dp radius keeps both ends fully round at any height.
        Text(
            "${friendlyName(tile.peerId)} · live",
            color = SurfaceInk.onTint(SurfaceInk.tilePill),
            fontSize = 13.sp,
            modifier =
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(12.dp)
                    .background(SurfaceInk.tilePill.copy(alpha = 0.85f), RoundedCornerShape(999.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
        )
    }
}

/**
 * One pending request with an Allow and a Deny button. Both report the same `id`, with true for
 * Allow and false for Deny.
 */
@Composable
private fun IncomingRequestRow(
    id: String,
    recipientNames: (String) -> String,
    onVerdict: (String, Boolean) -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .background(SurfaceInk.selfBg, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the sentence take all leftover width, so the two buttons stay at the
        // right edge.
        Text(
            "${recipientNames(id)} wants ${friendlyName(Identity.localPeerId())}'s screen",
            color = SurfaceInk.onTint(SurfaceInk.selfBg),
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        // Clickable sits between the two paddings: the 6dp gap outside the colored pill is not
        // clickable, but the pill's inner padding is.
        Text(
            "Allow",
            color = SurfaceInk.onTint(Brand.clicker),
            fontSize = 13.sp,
            modifier =
                Modifier
                    .padding(start = 6.dp)
                    .background(Brand.clicker, RoundedCornerShape(6.dp))
                    .plainClickable(true) { onVerdict(id, true) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
        )
        Text(
            "Deny",
            color = SurfaceInk.onTint(Brand.destructive),
            fontSize = 13.sp,
            modifier =
                Modifier
                    .padding(start = 6.dp)
                    .background(Brand.destructive, RoundedCornerShape(6.dp))
                    .plainClickable(true) { onVerdict(id, false) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}

@Composable
fun PanelField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = TextStyle(color = Color.White, fontSize = 15.sp),
    center: Boolean = false,
    focus: FocusRequester? = null,
) {
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = if (center) Alignment.Center else Alignment.CenterStart,
    ) {
        // The placeholder is drawn under the field, shows only while the value is empty, and
        // reuses the field's font size so both line up.
        if (value.isEmpty()) {
            Text(placeholder, color = Color.White.copy(alpha = 0.4f), fontSize = textStyle.fontSize)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().then(if (focus != null) Modifier.focusRequester(focus) else Modifier),
            textStyle = textStyle,
            singleLine = true,
            cursorBrush = SolidColor(Brand.yellow),
        )
    }
}

@Composable
fun PanelButton(
    label: String,
    enabled: Boolean = true,
    fill: Color = Brand.orange,
    textColor: Color = SurfaceInk.onTint(fill),
    onClick: () -> Unit,
) {
    // When disabled, the fill turns gray and clicks are ignored. `textColor` still defaults from
    // `fill`, not from the gray.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .background(if (enabled) fill else Color.Gray, RoundedCornerShape(12.dp))
                .plainClickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = textColor, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
