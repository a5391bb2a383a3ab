/*
 * Turns mouse-wheel input into one-step zooms anchored at the pointer, writing the shared camera
 * state through zoomBy. It loops until the pointer-input coroutine is cancelled, and it ignores
 * non-scroll events and zero vertical deltas.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.IntSize

class ScrollZoomHandler(
    private val zoom: MutableState<Int>,
    private val viewSize: MutableState<IntSize>,
    private val cx: MutableState<Double>,
    private val cy: MutableState<Double>,
    private val cameraStamp: MutableLongState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope {
        while (true) {
            val ev = awaitPointerEvent()
            if (ev.type != PointerEventType.Scroll) continue
            // Only the first pointer change is read, and an event without any changes is skipped.
            val ch = ev.changes.firstOrNull() ?: continue
            val dy = ch.scrollDelta.y
            // Scrolling up zooms in, scrolling down zooms out
            if (dy != 0f)
                zoomBy(zoom, viewSize, cx, cy, cameraStamp, if (dy < 0) 1 else -1, ch.position, this)
        }
    }
}
