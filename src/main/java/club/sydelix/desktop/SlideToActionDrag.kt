/*
 * Snaps the offset by a drag delta without animating, clamped to 0..maxX, so 90 plus 20 with maxX
 * 100 stops at 100.
 */
package club.sydelix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun SlideToActionDrag(
    offset: Animatable<Float, AnimationVector1D>,
    delta: Float,
    maxX: Float,
) = offset.snapTo((offset.value + delta).coerceIn(0f, maxX))
