package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun CallGroupAvatar(imageBase64: String) {
    val bitmap = rememberBase64Image(imageBase64)
    Box(
        modifier = Modifier.size(140.dp).clip(CircleShape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(3.dp, Brush.linearGradient(listOf(Brand.yellow, Brand.orange)), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // When rememberBase64Image yields no bitmap, the Groups icon stands in, so the avatar
        // circle is never empty.
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Groups,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Brand.orange,
            )
        }
    }
}

/**
 * Small dark-circle "muted" glyph used as a self-mute marker.
 */
@Composable
fun MutedMicGlyph(size: Dp, alpha: Float = 0.7f) {
    Box(
        modifier = Modifier.alpha(alpha).size(size)
            .background(Color.Black.copy(alpha = 0.5f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.MicOff,
            contentDescription = "Muted",
            modifier = Modifier.size(size * 0.74f),
            tint = Color.White,
        )
    }
}

/**
 * Renders a translucent dark overlay with a center-aligned MicOff glyph.
 * The glyph is kept at a sane fraction of the inscribed tile rect on both
 * narrow and wide tiles.
 */
@Composable
fun MutedMicOverlay(alpha: Float = 0.70f) {
    // Sized to the inscribed circle (~52dp glyph). BoxWithConstraints lets us
    // scale the glyph down on very narrow tiles.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The shorter side sets the size, so wide and tall tiles match. For example, a 160dp side
        // gives 43.2dp; 100dp gives 27dp, raised to 36; 300dp gives 81dp, capped at 52.
        val glyph = (maxWidth.value.coerceAtMost(maxHeight.value) * 0.27f).coerceIn(36f, 52f)
        // The alpha modifier comes before the background, so the dark disc fades along with the
        // icon. An alpha below 0.74 gets a slightly lighter 0.55 disc instead of 0.6.
        Box(
            modifier = Modifier.size(glyph.dp).alpha(alpha)
                .background(Color.Black.copy(alpha = if (alpha < 0.74f) 0.55f else 0.6f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is 74% of the disc, the same ratio MutedMicGlyph uses, so both markers keep
            // a matching margin.
            Icon(
                imageVector = Icons.Filled.MicOff,
                contentDescription = "Muted",
                modifier = Modifier.size((glyph * 0.74f).dp),
                tint = Color.White,
            )
        }
    }
}
