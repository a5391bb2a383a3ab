package club.sydelix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import kotlin.math.max
import kotlin.math.min

/**
 * Colour pairing helpers built on the luminance contrast ratio
 * `(lighter + 0.05) / (darker + 0.05)`:
 *
 * - [of]: decides whether text on the palette's item surfaces is light or dark.
 * - [onTint] / [composite]: picks readable black or white text for content
 *   sitting on a tint washed at some alpha over a ground colour.
 */
object SurfaceInk {
    /**
     * The ratio is the same whichever argument is lighter, and runs from 1 (equal luminance) to
     * 21. Black on white gives (1 + 0.05) / (0 + 0.05) = 21.
     */
    fun contrast(a: Color, b: Color): Float {
        val la = a.luminance()
        val lb = b.luminance()
        return (max(la, lb) + 0.05f) / (min(la, lb) + 0.05f)
    }

    /** `alpha` of [top] over an opaque [ground] (black by default). */
    fun composite(top: Color, alpha: Float, ground: Color = Color.Black): Color =
        Color(
            top.red * alpha + ground.red * (1f - alpha),
            top.green * alpha + ground.green * (1f - alpha),
            top.blue * alpha + ground.blue * (1f - alpha),
        )

    /** Text ink chosen by [of]: black when [dark], otherwise white. */
    class Ink(val dark: Boolean) {
        val primary: Color get() = if (dark) Color.Black else Color.White

        // White secondary ink is 0.15 more opaque than asked, capped at 1. Alpha 0.6 gives 0.75 on
        // white but stays 0.6 on black.
        fun secondary(alpha: Float): Color =
            if (dark) Color.Black.copy(alpha = alpha)
            else Color.White.copy(alpha = min(1f, alpha + 0.15f))
    }

    /**
     * Ink for the group-item and friend-item surfaces of [palette]. A dark group
     * item always gets white ink; otherwise the ink is dark unless white clearly
     * wins on the group item (by 1.5x) and also wins on the friend item.
     */
    fun of(palette: SystemPalette): Ink {
        val gB = contrast(Color.Black, palette.groupItem)
        val gW = contrast(Color.White, palette.groupItem)
        val fB = contrast(Color.Black, palette.friendItem)
        val fW = contrast(Color.White, palette.friendItem)
        // A group item below 0.22 luminance forces white ink, whatever the contrast ratios say.
        val groupDarkTint = palette.groupItem.luminance() < 0.22f
        // Ink stays dark unless white beats black by 1.5x on the group item and at least ties it
        // on the friend item. With gW 6 and gB 3.5 the first test passes (6 >= 5.25), but ink is
        // still dark when fW < fB.
        val dark = !groupDarkTint && !(gW >= gB * 1.5f && fW >= fB)
        return Ink(dark)
    }

    /** Black when its contrast on [fill] is at least 1.5x that of white, otherwise white. */
    fun onTint(fill: Color): Color =
        if (contrast(Color.Black, fill) >= contrast(Color.White, fill) * 1.5f) Color.Black
        else Color.White

    /** [onTint] for a tint washed at `alpha` over [ground]. */
    fun onTint(tint: Color, alpha: Float, ground: Color = Color.Black): Color =
        onTint(composite(tint, alpha, ground))

    /**
     * Fill for a button painted with a palette colour: when [color] contrasts
     * less than 3:1 with [ground], the paired [light] colour is used instead.
     */
    fun buttonFill(color: Color, light: Color, ground: Color = Color.Black): Color =
        if (contrast(color, ground) < 3f) light else color

    /** White when its contrast on [fill] is at least 1.5x that of black, otherwise black. */
    fun onLightDesign(fill: Color): Color =
        if (contrast(Color.White, fill) >= contrast(Color.Black, fill) * 1.5f) Color.White
        else Color.Black

    /**
     * Accent colour: the [light] variant when it contrasts with [ground] at least
     * 1.5x as well as [color] does, otherwise [color].
     */
    fun accent(color: Color, light: Color, ground: Color = Color.Black): Color =
        if (contrast(light, ground) >= contrast(color, ground) * 1.5f) light else color
}
