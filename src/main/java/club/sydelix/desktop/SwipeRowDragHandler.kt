/*
 * Moves a swipe-to-reveal row with horizontal drags and settles it on release. Each drag delta is
 * added to the shared offset Animatable through a launched snapTo, clamped between 0 and
 * -1.5×revealPx. The latest delta stays in lastDx, reset to zero when a drag starts, so release or
 * cancel can read the direction.
 */
package club.sydelix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

// The horizontal drag gesture handler for a history swipe row.
internal class SwipeRowDragHandler(
    private val lastDx: MutableState<Float>,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val revealPx: Float,
    private val scope: CoroutineScope,
    private val onOpenChange: (Boolean) -> Unit,
    private val settleSpec: SpringSpec<Float>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = { lastDx.value = 0f },
            onDragEnd = { endDrag() },
            onDragCancel = { endDrag() },
            onHorizontalDrag = { change, dx ->
                change.consume()
                // Track the delta for direction at release.
                lastDx.value = dx
                scope.launch { offset.snapTo((offset.value + dx).coerceIn(-revealPx * 1.5f, 0f)) }
            },
        )
    }

    // Snap to fully-open OR fully-closed at release; no mid-stop.
    private fun endDrag() {
        // A last delta over 4 px in size decides by its sign alone, so -6 gives true. Otherwise
        // the position decides: with revealPx 100, an offset of -60 gives true and -40 gives
        // false.
        historySwipeRowSettle(
            scope,
            onOpenChange,
            offset,
            revealPx,
            settleSpec,
            if (abs(lastDx.value) > 4f) lastDx.value < 0f else offset.value < -revealPx / 2,
        )
    }
}
