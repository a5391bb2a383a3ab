package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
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
import java.awt.Desktop
import java.net.URI

@Composable
fun AcknowledgementsDialog(onClose: () -> Unit) {
    ModalPanel("Acknowledgements", 560, onClose) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Text(
                "Peers is built on standing shoulders. Here are the open-source pieces it depends on.",
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // Each entry of OssComponent.grouped is destructured into a category title and its
            // component list, and each entry becomes one card.
            OssComponent.grouped.forEach { (category, items) ->
                OssGroup(category, items)
            }
        }
    }
}

@Composable
private fun OssGroup(title: String, items: List<OssComponent>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, color = Brand.orange, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp),
        ) {
            // Each row's click area spans the full card width. A click assigns UiState.dialog, so
            // it overwrites whatever dialog value was set before rather than adding to it.
            items.forEachIndexed { i, c ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .plainClickable { UiState.dialog = Dialog.License(c) }
                            .padding(vertical = 8.dp),
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(c.name, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, lineHeight = 17.sp)
                        // The secondary line joins the version and license title with a middle
                        // dot, giving for example "1.2 · <license title>".
                        Text("${c.version} · ${c.license.title}", color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp)
                    }
                    // The arrow is decorative, so it has no content description; the row's text
                    // carries the meaning.
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Color.White.copy(alpha = 0.35f), modifier = Modifier.size(18.dp))
                }
                // Dividers go only between rows: with three items, lastIndex is 2, so dividers
                // follow rows 0 and 1 and none follows the last.
                if (i < items.lastIndex) HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
            }
        }
    }
}

@Composable
fun LicenseDialog(c: OssComponent, onClose: () -> Unit) {
    // The license text is cached with remember keyed on the component. It is rebuilt only when a
    // different component is shown, not on every recomposition.
    val text = remember(c) { c.license.text(c.copyright) }
    ModalPanel(c.name, 620, onClose) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Version ${c.version}", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)
            Text(c.copyright, color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, lineHeight = 18.sp)
            // runCatching swallows any exception from getDesktop, browse or URI parsing, so a
            // failed click does nothing. maxLines = 1 keeps a long source string to a single line.
            Text(c.source, modifier = Modifier.plainClickable { runCatching { Desktop.getDesktop().browse(URI(c.source)) } }, color = Brand.orange, fontSize = 13.sp, maxLines = 1)
            Spacer(Modifier.height(4.dp))
            Text(c.license.title, color = Brand.orange, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(text, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}
