package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ReportChip composable: a clickable white-tinted chip that holds an icon and a title.
@Composable
private fun ReportChip(title: String, icon: ImageVector, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().height(44.dp).background(Color.White.copy(0.12f), RoundedCornerShape(12.dp))
        .plainClickable(onClick = onClick),
    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
) {
    // The icon gets a null content description because the title beside it already names the chip,
    // so accessibility services read only the title.
    Icon(icon, null, Modifier.size(17.dp), tint = Color.White)
    // The fixed 7dp gap keeps icon and title together as one group, centred in the full-width
    // chip.
    Spacer(Modifier.width(7.dp)); Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
