package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A circular, clickable icon disc with an optional numbered badge drawn at its top-right corner.
@Composable
private fun CardDisc(
    icon: ImageVector,
    tint: Color,
    diameter: Int,
    badge: Int = 0,
    onClick: () -> Unit,
) {
    // Outer Box lets the count badge overhang the top-right edge of the disc.
    Box {
        // Shadow comes before background so both follow the circle.
        Box(
            modifier = Modifier
                .size(diameter.dp)
                .shadow(2.dp, CircleShape)
                .background(Color.White, CircleShape)
                .plainClickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // Icon scales to 42% of the disc, so 40dp gives 16.8dp.
            Icon(
                icon,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size((diameter * 0.42f).dp)
            )
        }
        // A zero or negative count draws no badge.
        if (badge > 0) {
            // Badge is 55% of the disc, so a 40dp disc gets a 22dp badge with 13.64sp text.
            val b = diameter * 0.55f
            // Shifting by 30% of the badge's own size pushes it past the disc's corner, 6.6dp
            // right and up for a 22dp badge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (b * 0.3f).dp, y = (-b * 0.3f).dp)
                    .size(b.dp)
                    .background(Color(0xFF000000), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Counts above 9 collapse to "+".
                Text(
                    text = if (badge > 9) "+" else badge.toString(),
                    color = Color.White,
                    fontSize = (b * 0.62f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = (b * 0.62f).sp
                )
            }
        }
    }
}
