package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each string is both the chip label and the exact value passed to onReport. Renaming one changes
 * what the handler receives. List order is display order.
 */
private val reportReasons = listOf(
    "Inappropriate photos",
    "Offensive behavior",
    "Not really online",
    "Something else",
)

/**
 * The report-Peer sheet: a full-screen scrim with a centred panel showing the reported name,
 * a prompt, one chip per report reason, and a cancel chip. Tapping a reason passes it to [onReport].
 */
@Composable
private fun ReportDialog(name: String, onCancel: () -> Unit, onReport: (reason: String) -> Unit) {
    // Backdrop dims the screen and cancels on taps outside the panel.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).plainClickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .width(360.dp)
                .background(Brand.surfaceOverlay, RoundedCornerShape(18.dp))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
                .plainClickable(onClick = {}) // swallow taps so they don't fall through to the scrim
                .padding(20.dp),
        ) {
            Text(
                text = buildAnnotatedString {
                    append("Report ")
                    // An empty name falls back to "this Peer", so the heading never ends at a bare
                    // "Report ".
                    withStyle(SpanStyle(color = Brand.yellow)) { append(name.ifEmpty { "this Peer" }) }
                },
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "What's wrong? Reports are reviewed within 24 hours.",
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 18.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                reportReasons.forEach { reason ->
                    ReportChip(title = reason, icon = Icons.Filled.Flag) { onReport(reason) }
                }
                // The 8dp spacer sits between two 10dp spacedBy gaps, so Cancel is 28dp below the
                // last reason chip, set apart from the reasons.
                Spacer(Modifier.height(8.dp))
                // Cancel goes to onCancel, not onReport, so it never reaches onReport as a reason.
                ReportChip(title = "Cancel", icon = Icons.Filled.Close, onClick = onCancel)
            }
        }
    }
}
