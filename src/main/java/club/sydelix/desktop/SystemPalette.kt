package club.sydelix.desktop

import androidx.compose.ui.graphics.Color
import club.sydelix.shared.PeersClubSystems
import java.util.HashMap
import kotlin.math.min

/**
 * A family of colours derived from one base colour by fixed steps in HSV
 * (hue kept, saturation and brightness scaled and clamped to 0..1).
 *
 * - **light** — half the saturation, brightness raised by 0.23.
 * - **deep / soft / lightSoft** — darker and paler variants of the base hue.
 * - **groupItem / friendItem** — item colours with the hue rotated by +14 degrees.
 *
 * [base] is the colour the palette was built from.
 */
class SystemPalette private constructor(
    val base: Color,
) {
    private val h: Float
    private val s: Float
    private val v: Float
    private val lightSat: Float
    private val lightBri: Float

    val light: Color
    val deep: Color
    val soft: Color
    val lightSoft: Color
    val green: Color
    val chatMine: Color
    val chatMineAttachment: Color
    val chatMineLink: Color
    val friendItem: Color
    val groupItem: Color

    init {
        // RGBtoHSB takes 0..255 ints, so each channel is scaled and truncated. Hue comes back in
        // 0..1 and is turned into degrees below.
        val hsv = java.awt.Color.RGBtoHSB(
            (base.red * 255f).toInt(),
            (base.green * 255f).toInt(),
            (base.blue * 255f).toInt(),
            null,
        )
        h = hsv[0] * 360f
        s = hsv[1]
        v = hsv[2]
        lightSat = s * 0.5f
        // Not clamped here, so green and groupItem scale the raw sum. With v 1 this gives 1.23,
        // times 0.83 is about 1.02, and it is clamped to 1 only inside the colour builders.
        lightBri = v + 0.23f
        light = hsvColor(lightSat, lightBri)

        deep = hsvColor(min(1f, s + 0.05f), v * 0.7f)
        // soft and lightSoft use fixed brightness, so only the base hue and saturation carry over.
        soft = hsvColor(s * 0.47f, 0.84f)
        lightSoft = hsvColor(s * 0.18f, 0.92f)
        green = hsvColor(lightSat * 0.82f, lightBri * 0.83f)
        chatMine = hsvColor(s, v * 0.89f)
        chatMineAttachment = hsvColor(s * 0.86f, v * 0.57f)
        chatMineLink = hsvColor(s * 0.35f, v + 0.45f)
        friendItem = itemColor(lightSat, lightBri)
        groupItem = itemColor(lightSat * 0.82f, lightBri * 0.83f)
    }

    private fun hsvColor(saturation: Float, brightness: Float): Color =
        Color.hsv(h, saturation.coerceIn(0f, 1f), brightness.coerceIn(0f, 1f))

    // Hue rotated by +14 degrees and wrapped into 0..360; saturation boosted by 1.7x.
    private fun itemColor(saturation: Float, brightness: Float): Color =
        Color.hsv(((h + 14f) % 360f + 360f) % 360f, (saturation * 1.7f).coerceIn(0f, 1f), brightness.coerceIn(0f, 1f))

    companion object {
        /** The default palette, built from #DF4B00. */
        val peersClubStandard: SystemPalette = SystemPalette(parse(PeersClubSystems.STANDARD_COLOR)!!)

        /** The [light] variant of the palette built from [base]. */
        fun lightOf(base: Color): Color = SystemPalette(base).light

        // Keys are upper-cased but not trimmed or stripped of '#'. "#df4b00" and "#DF4B00" share
        // an entry, while "DF4B00" gets its own.
        private val cache = HashMap<String, SystemPalette>()

        /** Cached palette for [hex]; an unparsable value falls back to the standard base colour. */
        fun forHex(hex: String): SystemPalette = cache.getOrPut(hex.uppercase()) {
            // A fallback palette is cached under the unparsable key too, so repeat lookups skip
            // parsing.
            SystemPalette(parse(hex) ?: peersClubStandard.base)
        }

        /** Parses `RRGGBB` with an optional leading `#`; null when it is not exactly six hex digits. */
        fun parse(hex: String): Color? = runCatching {
            val h = hex.trim().removePrefix("#")
            // A failed require or a non-hex toLong throws inside runCatching and comes out as
            // null.
            require(h.length == 6)
            val v = h.toLong(16)
            Color(((v shr 16) and 0xFF).toInt(), ((v shr 8) and 0xFF).toInt(), (v and 0xFF).toInt())
        }.getOrNull()

        // Channels are truncated, not rounded, so a channel of 0.999 (254.7) writes FE.
        fun hex(c: Color): String =
            "#%02X%02X%02X".format((c.red * 255).toInt(), (c.green * 255).toInt(), (c.blue * 255).toInt())
    }
}
