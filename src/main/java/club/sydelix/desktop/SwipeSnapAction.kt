/*
 * Builds a drag handler that moves a swipe offset by each drag delta at once, without animating.
 */
package club.sydelix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * The offset stays between 0 and -1.5 × revealPx; with revealPx 80, offset -100 and delta -40 it
 * stops at -120.
 */
internal fun swipeSnap(
    offset: Animatable<Float, AnimationVector1D>,
    revealPx: Float,
): suspend (Float) -> Unit = { dxValue ->
    val base = offset.value
    offset.snapTo((base + dxValue).coerceIn(-revealPx * 1.5f, 0f))
}
