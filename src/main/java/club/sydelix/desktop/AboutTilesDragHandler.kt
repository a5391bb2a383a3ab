package club.sydelix.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Drag-to-reorder for the About tiles. Holding and dragging a
 * tile live-shifts the [order] as the pointer passes over the grid — the
 * handler itself performs the index shuffle, since it owns the pointer.
 * On drop: report the new order in one call
 * (`onReorder(perm)` where `perm[newIndex] = oldIndex`), and only when
 * it actually changed.
 *
 * Coordinates: the tile grid has a fixed 3-column × 2-row layout; the
 * target slot is picked from the dragged tile's centre.
 */
internal class AboutTilesDragHandler(
    private val slot: Int,
    private val items: List<AboutItem>,
    private val order: SnapshotStateList<AboutItem>,
    private val dragging: MutableState<Int?>,
    private val dragOffset: MutableState<Offset>,
    private val dragStart: MutableState<List<AboutItem>>,
    private val onReorder: (List<Int>) -> Unit,
    private val tilePx: Float,
    private val stepX: Float,
    private val stepY: Float,
    private val filled: Int,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // perm is matched by identity against the snapshot taken at drag start. Start [A,B,C] and
        // end [B,A,C] give [1,0,2]. An unchanged order gives the identity list, so onReorder is
        // skipped.
        detectDragGestures(
            onDragStart = {
                dragging.value = slot
                dragOffset.value = Offset.Zero
                dragStart.value = items.toList()
                order.clear()
                order.addAll(items)
            },
            onDragEnd = {
                val perm = order.map { item -> dragStart.value.indexOfFirst { it === item } }
                dragging.value = null
                dragOffset.value = Offset.Zero
                if (perm != perm.indices.toList()) onReorder(perm)
            },
            onDragCancel = {
                dragging.value = null
                dragOffset.value = Offset.Zero
            },
            onDrag = { change, delta ->
                change.consume()
                val cur = dragging.value ?: return@detectDragGestures
                dragOffset.value += delta
                val pos = posOf(stepX, stepY, cur) + dragOffset.value
                val c = pos + Offset(tilePx / 2, tilePx / 2)
                val tc = (c.x / stepX).toInt().coerceIn(0, 2)
                val tr = (c.y / stepY).toInt().coerceIn(0, 1)
                val target = tr * 3 + tc
                if (target != cur && target in 1..filled) {
                    // Grid slot 0 holds no item, so an item's index is its slot minus one. Because
                    // target must be in 1..filled, slot 0 and empty slots never take the tile.
                    order.add(target - 1, order.removeAt(cur - 1))
                    // Rebase the offset onto the new slot so the tile stays under the pointer.
                    // With stepX 100, moving from slot 1 to slot 2 subtracts 100 from x.
                    dragOffset.value += posOf(stepX, stepY, cur) - posOf(stepX, stepY, target)
                    dragging.value = target
                }
            },
        )
    }
}
