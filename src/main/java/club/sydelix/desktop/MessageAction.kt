/*
 * Bundles a labelled message action, with its icon and an optional destructive flag, and the
 * callback it runs.
 */
package club.sydelix.desktop

import androidx.compose.ui.graphics.vector.ImageVector

class MessageAction(
    val label: String,
    val icon: ImageVector,
    val destructive: Boolean = false,
    val run: () -> Unit,
)
