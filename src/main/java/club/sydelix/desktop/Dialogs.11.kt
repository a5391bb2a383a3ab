package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.Identity
import java.awt.Desktop
import java.awt.image.BufferedImage
import java.net.URI

/**
 * Emits sibling elements with no container of its own, so the caller must stack them vertically,
 * for example in a Column.
 */
@Composable
private fun InviteDialogContent(inviteText: String, onDismiss: () -> Unit) {
    var alsoFriend by remember { mutableStateOf(false) }
    Text("Send a WhatsApp invite. If they don't have the app, the link takes them to a " +
        "download page — then connects you once they join. No need to be nearby.",
        color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, lineHeight = 19.sp)
    Spacer(Modifier.height(20.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Become friends when they join", color = Color.White, fontSize = 17.sp,
            modifier = Modifier.weight(1f))
        Switch(checked = alsoFriend, onCheckedChange = { alsoFriend = it },
            colors = SwitchDefaults.colors(checkedTrackColor = Brand.orange))
    }
    Spacer(Modifier.height(16.dp))
    Text(inviteText, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth()
            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp)).padding(12.dp))
    Spacer(Modifier.height(18.dp))
    PanelButton("Send via WhatsApp", fill = Color(0.15f, 0.68f, 0.38f)) {
        // URLEncoder encodes spaces as '+', the link expects %20
        runCatching { Desktop.getDesktop().browse(
            URI("https://wa.me/?text=" + java.net.URLEncoder.encode(inviteText, "UTF-8").replace("+", "%20"))) }
        // Closes the dialog even when the browser could not be opened, because runCatching
        // swallows that failure.
        onDismiss()
    }
    Spacer(Modifier.height(10.dp))
    // Never reset here, so the label keeps reading "Copied" for as long as this content stays
    // composed.
    var copied by remember { mutableStateOf(false) }
    PanelButton(if (copied) "Copied" else "Copy invite text",
        fill = Color.White.copy(alpha = 0.12f)) {
        // Clipboard access can throw when the clipboard is unavailable or headless; runCatching
        // keeps the click from crashing the dialog.
        runCatching { java.awt.Toolkit.getDefaultToolkit().systemClipboard
            .setContents(java.awt.datatransfer.StringSelection(inviteText), null) }
        copied = true
    }
}

// ── Camera chooser dialog ─────────────────────────────────────────────────────

@Composable
private fun Camera.DisposableEffectCamera() = DisposableEffect(this) { onDispose { stop() } }

@Composable
private fun CameraNameRow(n: String) { Text(n) }

// Closes the camera menu, drops the last shot and stores the chosen camera.
private fun KSelectCamera(n: String,
    cameraPickerOpen: MutableState<Boolean>,
    testSrc: MutableState<BufferedImage?>,
    cameraName: MutableState<String>,
) {
    cameraPickerOpen.value = false; testSrc.value = null; cameraName.value = n
    // Runs after the in-memory state is updated, so the choice already applies to this session
    // before it is saved.
    Identity.saveCameraName(n)
}
