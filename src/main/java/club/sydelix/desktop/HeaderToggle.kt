package club.sydelix.desktop

import androidx.compose.ui.graphics.Color

/**
 * Fill and ink colours of the header toggles.
 */
object HeaderToggle {
    /** Alpha of the orange fill of an engaged toggle. */
    const val ALPHA = 0.8f

    /**
     * Whether [Brand.orange] at [ALPHA] over black stands out too little against black; engaged
     * toggles then use a white fill with orange ink.
     */
    val dim: Boolean
        get() = SurfaceInk.contrast(SurfaceInk.composite(Brand.orange, ALPHA, Color.Black), Color.Black) < 1.5f

    /**
     * A toggle's fill: orange at [ALPHA] when on (white when [dim]), white at 0.08 when off.
     */
    fun fill(on: Boolean): Color = if (on) {
        // dim is re-evaluated on every call, so fill and ink switch together if the blend's
        // contrast falls under 1.5.
        if (dim) Color.White else Brand.orange.copy(alpha = ALPHA)
    } else Color.White.copy(alpha = 0.08f)

    /**
     * A toggle's ink: readable on the orange fill when on (orange on the white fill when [dim]),
     * gray when off.
     */
    fun ink(on: Boolean): Color = if (on) {
        // Ink is matched to orange at the same ALPHA that fill uses.
        if (dim) Brand.orange else SurfaceInk.onTint(Brand.orange, ALPHA)
    } else Color.Gray
}
