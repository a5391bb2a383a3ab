package club.sydelix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Waits briefly, then settles the row open or closed depending on how far it is revealed.
internal class SettleAfterDelay(
    private val offset: Animatable<Float, AnimationVector1D>,
    private val revealPx: Float,
    private val scope: CoroutineScope,
    private val onOpenChange: (Boolean) -> Unit,
    private val settleSpec: SpringSpec<Float>,
) {
    suspend operator fun invoke() {
        // After 150 ms, the row opens only if more than half is revealed. With revealPx 80, the
        // offset must be below -40.
        delay(150)
        historySwipeRowSettle(scope, onOpenChange, offset, revealPx, settleSpec, offset.value < -revealPx / 2)
    }
}
