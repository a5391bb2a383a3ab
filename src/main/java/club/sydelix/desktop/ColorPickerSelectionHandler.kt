/*
 * Callback that writes each picked color into the shared Compose state, so readers recompose.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ColorPickerSelectionHandler(private val colorState: MutableState<Color>) : (Color) -> Unit {
    override fun invoke(next: Color) {
        colorState.value = next
    }
}
