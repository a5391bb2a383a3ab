/*
 * Animates the offset back to zero, suspending until the animation ends or is cancelled.
 */
package club.sydelix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun SlideToActionReset(offset: Animatable<Float, AnimationVector1D>) {
    offset.animateTo(0f)
}
