package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The click lambda is remembered per request, so it is rebuilt only when r changes and always
 * carries the current peerId and name. An empty name becomes "Peer" here and in the title below;
 * keep both fallbacks the same.
 */
@Composable
private fun PendingRequestRow(r: IncomingRequest) {
    // Whole yellow pill opens the inviter's chat.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brand.yellow.copy(alpha = 0.95f), RoundedCornerShape(12.dp))
            .plainClickable(onClick = remember(r) {
                { UiState.openChat(ChatTarget(r.peerId, r.name.ifEmpty { "Peer" })) }
            })
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description makes screen readers skip this icon; the name text carries the
        // meaning.
        Icon(
            Icons.Filled.PersonAdd,
            contentDescription = null,
            tint = Color.Black,
            modifier = Modifier.size(40.dp),
        )
        // Weight 1 gives the text all leftover width, pushing the chevron to the far edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Text colours follow the current theme, while the icons stay fixed black on the
            // yellow pill.
            val ink = SurfaceInk.of(BrandTheme.current)
            Text(
                text = r.name.ifEmpty { "Peer" },
                color = ink.primary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "wants to be your friend",
                color = ink.secondary(0.6f),
                fontSize = 14.sp,
            )
        }
        Icon(
            androidx.compose.material.icons.Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = Color.Black.copy(alpha = 0.5f),
            modifier = Modifier.size(20.dp),
        )
    }
}

@Composable
private fun Notice(text: String) {
    Text(
        text,
        color = Color.White.copy(alpha = 0.6f),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
}
