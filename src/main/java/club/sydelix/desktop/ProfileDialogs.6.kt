package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun HeaderToggleButton(
    icon: ImageVector,
    description: String,
    on: Boolean,
    width: Dp = 42.dp,
    height: Dp = 42.dp,
    corner: Dp = 12.dp,
    iconSize: Dp = 22.dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so its padding or offsets sit outside the fixed size; the
    // rounded fill and click area then cover exactly width by height.
    Box(
        modifier =
            modifier
                .size(width, height)
                .background(HeaderToggle.fill(on), RoundedCornerShape(corner))
                .plainClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Fill and tint both follow on, so the background and icon change together when the state
        // flips.
        Icon(icon, contentDescription = description, modifier = Modifier.size(iconSize), tint = HeaderToggle.ink(on))
    }
}
