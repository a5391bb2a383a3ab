package club.sydelix.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

// Round button of the call screen's top bar, faded by the given alpha.
@Composable
private fun TopDisc(icon: ImageVector, fill: Color, tint: Color, alpha: Float, onClick: () -> Unit) {
    // Alpha on the wrapping Box fades the whole button, fill and icon together, without changing
    // RoundButton itself.
    Box(Modifier.alpha(alpha)) { RoundButton(icon, fill, tint, 44, onClick) }
}

// Centered white caption whose opacity pulses between 0.45 and 1.
@Composable
private fun CallShimmerText(text: String) {
    val pulse = rememberInfiniteTransition()
    // With RepeatMode.Reverse the 900 ms tween runs up and then back down, so one full
    // dim-bright-dim cycle takes 1800 ms; linear easing keeps the rate of change even.
    val shimmerAlpha by pulse.animateFloat(
        0.45f,
        1f,
        infiniteRepeatable(tween(900, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
    )
    Text(text, color = Color.White.copy(alpha = shimmerAlpha), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
}
