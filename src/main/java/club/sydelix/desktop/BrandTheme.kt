package club.sydelix.desktop

import androidx.compose.runtime.mutableStateOf
import club.sydelix.shared.PeersClubSystems

/**
 * The LIVE brand palette: [Brand]'s accents read this state at composition, so any write
 * invalidates the readers and the UI gets the fresh palette on the next frame.
 */
internal object BrandTheme {
    /**
     * Starts on the standard palette, so colors are available before the first refresh.
     */
    private val state = mutableStateOf(SystemPalette.peersClubStandard)

    /**
     * Reading state.value during composition subscribes the reader, which repaints on the next
     * write.
     */
    val current: SystemPalette get() = state.value

    /** Re-read the palette from the current system color hex. */
    fun refresh() {
        // The palette is replaced with the one for the current system's hex.
        state.value = SystemPalette.forHex(PeersClubSystems.colorHexFor(null))
    }

    /** Palette for the given system id. */
    fun palette(systemId: String?): SystemPalette =
        SystemPalette.forHex(PeersClubSystems.colorHexFor(systemId))
}
