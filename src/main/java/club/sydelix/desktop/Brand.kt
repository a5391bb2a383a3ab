package club.sydelix.desktop

import androidx.compose.ui.graphics.Color

/**
 * Brand colors — single source of truth for the UI. The accents are live getters on the current
 * system palette ([BrandTheme.current]), so switching it re-paints every screen that reads them;
 * the status, danger and surface colors are fixed.
 */
internal object Brand {
    /** Base primary accent. */
    val orange get() = BrandTheme.current.base

    /** Signal yellow (the palette's light tone). */
    val yellow get() = BrandTheme.current.light

    /** Text/icon color on [yellow]. */
    val yellowContrast get() = BrandTheme.current.base

    /** Deep tone of the palette. */
    val orangeDeep get() = BrandTheme.current.deep

    /** Soft green of the palette. */
    val greenSoft get() = BrandTheme.current.soft
    /** Deep green of the palette. */
    val green get() = BrandTheme.current.green
    /** "Mine" bubble background — `chatMine`; its link color — `chatMineLink`. */
    val chatMine get() = BrandTheme.current.chatMine
    val chatMineLink get() = BrandTheme.current.chatMineLink

    /** Online status colors, independent of the palette. */
    val onlineGreen = Color(0.10f, 0.74f, 0.20f)
    val onlineBlue = Color(0.20f, 0.55f, 0.95f)

    /** Red for errors, independent of the palette. */
    val dangerRed = Color(0.95f, 0.42f, 0.42f)
    val dangerRedDeep = Color(0.55f, 0.00f, 0.00f)
    val dangerRedText = Color(0.60f, 0.00f, 0.00f)

    /** Chat-list contact / group item background. */
    val friendCard get() = BrandTheme.current.friendItem
    val groupCard get() = BrandTheme.current.groupItem

    /** Stable per-sender color: djb2 hash of the code (UTF-8) mapped to a hue; null/empty → "?". */
    fun senderColor(code: String?): Color {
        // Null and empty both map to "?", so they get the same color.
        val key = if (code.isNullOrEmpty()) "?" else code
        // The hash is unsigned 64-bit, so overflow wraps modulo 2^64 and never goes negative. This
        // keeps hash % 360 within 0..359.
        var hash = 5381UL
        for (b in key.toByteArray(Charsets.UTF_8)) {
            // Each byte is widened as unsigned, so UTF-8 bytes of 0x80 and above contribute
            // 128–255.
            hash = (hash * 33u) xor b.toUByte().toULong()
        }
        // A worked example for "?" (byte 63): 5381×33 = 177573, xor 63 gives 177562, and 177562 %
        // 360 gives hue 82. Null and empty codes share this hue.
        return Color.hsv((hash % 360u).toFloat(), 0.65f, 0.95f)
    }

    /** Neutral dark surfaces. */
    val surfacePanel = Color(0.12f, 0.12f, 0.12f)
    val surfaceDeep = Color(0.10f, 0.10f, 0.10f)
    val surfaceOverlay = Color(0.09f, 0.09f, 0.09f)
    val surfacePlaceholder = Color(0.18f, 0.18f, 0.18f)
    val surfaceMutedGrey = Color(0.55f, 0.55f, 0.55f)

    /** Faint text: placeholders and hints. */
    val textFaint = Color.White.copy(alpha = 0.4f)
}
