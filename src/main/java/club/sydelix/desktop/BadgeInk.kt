package club.sydelix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.luminance
import java.util.WeakHashMap

/**
 * Color of the corner badges (mute, pin) on an avatar. The pixels are sampled ONLY IN THE
 * TOP-RIGHT CORNER (where the marker actually sits) — not the whole image. The threshold is
 * luminance 0.5. The sample is cached per image so the readback doesn't run at every
 * recomposition.
 */
internal object BadgeInk {

    /**
     * Luminance of exactly 0.5 counts as light.
     */
    fun isDark(c: Color): Boolean = c.luminance() < 0.5f

    /** Card (glass) background for a marker of an arbitrary color: opposite the marker's tone — a
     *  dark marker sits on light glass, a light one on dark. */
    fun card(bg: Color): Color = if (isDark(bg)) Color.White.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.55f)

    /** Marker glyph color for an arbitrary background (from [card]) — opposite the bg. */
    fun marker(bg: Color): Color = if (isDark(bg)) Color.White else Color.Black

    /** Badge background for a corner with the given tone: a dark corner → frosted white (so a dark
     *  marker reads), a light corner → translucent black (so a white one reads). */
    fun card(dark: Boolean): Color =
        if (dark) Color.White.copy(alpha = 0.85f) else Color.Black.copy(alpha = 0.55f)

    /** True if [img]'s top-right corner is dark (→ use a light marker). */
    @Suppress("DEPRECATION")
    fun cornerIsDark(img: ImageBitmap): Boolean = synchronized(cornerCache) {
        // getOrPut also caches the false from a failed read, so a failing bitmap is not read
        // again.
        cornerCache.getOrPut(img) {
            // The sample covers 30% of the width and 25% of the height, at least 1 pixel each. For
            // example, a 200×160 image gives a 60×40 block of 2400 pixels.
            val w = (img.width * 0.30f).toInt().coerceAtLeast(1)
            val h = (img.height * 0.25f).toInt().coerceAtLeast(1)
            // readPixels may throw; on failure the corner counts as light (false) instead of crashing the screen.
            val px = IntArray(w * h)
            // The x offset of width minus w keeps the block flush with the right edge; for a
            // 200-wide image it starts at x=140.
            if (runCatching { img.readPixels(px, img.width - w, 0, w, h) }.isFailure) {
                false
            } else {
                (px.sumOf { Color(it).luminance().toDouble() } / px.size) < 0.5
            }
        }
    }

    // WeakHashMap: an entry goes away once its bitmap is no longer referenced elsewhere.
    private val cornerCache = WeakHashMap<ImageBitmap, Boolean>()
}
