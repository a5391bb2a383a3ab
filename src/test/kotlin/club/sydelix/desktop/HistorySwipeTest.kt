/*
 * Tests the two steps behind the History row swipe on their own. SnapOffsetStep moves an
 * Animatable by a wheel delta and clamps it. SettleAfterDelay later slides the row open or shut
 * and reports which one it chose.
 */
package club.sydelix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class HistorySwipeTest {
    // Frames 16 ms apart, so the settle animations run to their end.
    private val frames = object : MonotonicFrameClock {
        var t = 0L
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(16_000_000L * ++t)
    }

    @Test
    fun `a wheel step moves the row 40 px per unit, between closed and one and a half reveals`() = runBlocking {
        val offset = Animatable(0f)
        // 0.5 × 40 = 20 px to the left, so the offset is −20.
        SnapOffsetStep(offset, Offset(0.5f, 0f).packedValue, 80f)()
        assertEquals(-20f, offset.value)
        SnapOffsetStep(offset, Offset(10f, 0f).packedValue, 80f)()
        // −20 − 10 × 40 = −420, which is clamped to −1.5 × 80 = −120.
        assertEquals(-120f, offset.value)
        SnapOffsetStep(offset, Offset(-10f, 3f).packedValue, 80f)()
        // −120 + 400 = 280, which is clamped to 0; the vertical part plays no role.
        assertEquals(0f, offset.value)
    }

    @Test
    fun `after the wheel stops the row opens only past half its reveal`() = runBlocking(frames) {
        val reported = mutableListOf<Boolean>()
        val shy = Animatable(-30f)
        val far = Animatable(-50f)
        // The scope returns once both rows have slid to where they settled.
        coroutineScope {
            // −30 is short of half the 80 px reveal, so that row closes and reports false; −50 is
            // past it, so that row opens to −80 and reports true.
            SettleAfterDelay(shy, 80f, this, { reported += it }, spring())()
            SettleAfterDelay(far, 80f, this, { reported += it }, spring())()
        }
        assertEquals(listOf(false, true), reported)
        assertEquals(0f to -80f, shy.value to far.value)
    }
}
