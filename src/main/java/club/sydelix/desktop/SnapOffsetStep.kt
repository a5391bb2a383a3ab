package club.sydelix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Scroll step: move the offset by the packed delta's horizontal part (×40),
// clamped between fully closed and 1.5× reveal.
internal class SnapOffsetStep(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val packedDelta: Long,
    private val revealPx: Float,
) {
    suspend operator fun invoke() {
        // The high 32 bits of packedDelta hold the horizontal delta's float bits. A dx of 0.5
        // moves the offset 20 px toward open.
        val dx = Float.fromBits((packedDelta shr 32).toInt())
        offset.snapTo((offset.value - dx * 40f).coerceIn(-revealPx * 1.5f, 0f))
    }
}
