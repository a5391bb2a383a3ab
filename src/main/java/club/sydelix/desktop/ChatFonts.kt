package club.sydelix.desktop

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Responsive text sizes for the chat surface.
 *
 * Every size derives from one global toggle, [UiState.singleCardView]:
 * larger sizes in single-card view, smaller ones otherwise.
 */
object ChatFonts {
    /** Message body line. */
    val message: TextUnit get() = if (UiState.singleCardView) 24.sp else 15.sp

    /** Input line. */
    val input: TextUnit get() = if (UiState.singleCardView) 25.sp else 16.sp

    /** Muted metadata text. */
    val meta: TextUnit get() = if (UiState.singleCardView) 16.sp else 11.sp
}
