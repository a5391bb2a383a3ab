package club.sydelix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content column of the voice dialog: mic icon, status text and the stop, discard and send buttons.
@Composable
private fun VoiceDialogContent(
    recorder: VoiceRecorder,
    onClose: () -> Unit,
    recState: MutableState<String>,
    recResultState: MutableState<Pair<String, Double>?>,
    recSecondsState: MutableState<Double>,
) {
    val recResult = recResultState.value
    val recSeconds = recSecondsState.value

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Red only while recording; every other state dims the icon.
        Icon(Icons.Filled.Mic, null, Modifier.size(56.dp), tint = if (recState.value == "recording") Color.Red else Color.White.copy(alpha = 0.5f))
        // "done" shows the result's seconds truncated, or 0 while the result is null; other states
        // show the live counter as m:ss, so 75.4 becomes "1:15".
        Text(
            when (recState.value) {
                "failed" -> "No microphone available (or access was denied)."
                "done" -> "Recorded ${recResult?.second?.toInt() ?: 0} s"
                else -> recSeconds.let { "%d:%02d".format((it / 60).toInt(), (it % 60).toInt()) }
            },
            color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        )
        // Only "recording" and "done" get buttons; "failed" and any other state show none, so the
        // dialog can only be left through onClose elsewhere.
        when (recState.value) {
            "recording" -> PanelButton("Stop", fill = Color.Red) {
                recorder.stop()
            }
            "done" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Both buttons take equal width through weight(1f).
                Box(Modifier.weight(1f)) { PanelButton("Discard", fill = Color.White.copy(alpha = 0.12f), onClick = onClose) }
                Box(Modifier.weight(1f)) { PanelButton("Send", fill = Brand.orange) {
                    onClose()
                } }
            }
        }
    }
}
