package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.ChatManager
import club.sydelix.shared.Identity
import java.awt.image.BufferedImage

// ── photo dialog ──

@Composable
private fun cameraDialogContent(
    camera: Camera,
    onPhoto: ((java.awt.image.BufferedImage) -> Unit)?,
    cameras: androidx.compose.runtime.MutableState<List<String>>,
    cameraName: androidx.compose.runtime.MutableState<String>,
    cameraMenu: androidx.compose.runtime.MutableState<Boolean>,
    shot: androidx.compose.runtime.MutableState<BufferedImage?>,
    preview: androidx.compose.runtime.MutableState<ImageBitmap?>,
    opened: androidx.compose.runtime.MutableState<Boolean?>,
    onClose: () -> Unit,
    caption: androidx.compose.runtime.MutableState<String>,
) {
    // camera picker (only when there's a real choice)
    if (cameras.value.size > 1) {
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
            Text("Camera:", color = Color.White.copy(0.6f), fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            Box(contentAlignment = Alignment.TopStart) {
                // Falls back from the chosen name to the stored camera name, then to the first
                // listed camera. first() cannot throw here because this branch runs only with two
                // or more cameras.
                val active = cameraName.value.ifEmpty { Identity.cameraName().ifEmpty { cameras.value.first() } }
                Text(active, modifier = Modifier.plainClickable { cameraMenu.value = true },
                    color = Brand.orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                DropdownMenu(cameraMenu.value, { cameraMenu.value = false }) {
                    // Picking a camera discards any taken shot so the new camera's preview shows,
                    // and stores the choice through Identity.
                    cameras.value.forEach { name ->
                        DropdownMenuItem(text = { Text(name, color = ChatText) }, onClick = {
                            cameraMenu.value = false
                            cameraName.value = name
                            shot.value = null
                            Identity.setCamera(name)
                        })
                    }
                }
            }
        }
    }
    // preview or shot
    val img = shot.value?.let { remember(it) { it.toComposeImageBitmap() } } ?: preview.value
    Box(Modifier.fillMaxWidth().height(360.dp).clip(RoundedCornerShape(14.dp)).background(Brand.surfacePlaceholder),
        contentAlignment = Alignment.Center) {
        // A false opened shows the failure text; null falls through to the loading text until a
        // frame arrives. Only the live preview is mirrored horizontally, never the captured shot.
        when {
            opened.value == false -> Text("No camera responded (a camera that hangs is skipped; pick another above).", color = Color.White.copy(0.6f))
            img == null -> Text("Opening camera…", color = Color.White.copy(0.6f))
            else -> Image(img, contentDescription = null,
                modifier = Modifier.fillMaxSize().scale(if (shot.value == null) -1f else 1f, 1f),
                contentScale = ContentScale.Fit)
        }
    }
    Spacer(Modifier.height(12.dp))
    if (shot.value == null) {
        // Disabled until the first preview frame exists. The captured image then replaces the
        // preview on screen.
        PanelButton("Take photo", preview.value != null, Brand.yellow, Color.Black) { shot.value = camera.capture() }
    } else if (onPhoto != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) { PanelButton("Retake", fill = Color.White.copy(0.12f)) { shot.value = null } }
            // When a callback is given, the photo goes back to the caller instead of being sent.
            // The dialog closes only if a shot is present.
            Box(Modifier.weight(1f)) { PanelButton("Use photo", fill = Brand.orange) { shot.value?.let { onPhoto(it); onClose() } } }
        }
    } else {
        PanelField(caption.value, { caption.value = it }, "Add a caption (optional)")
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f)) { PanelButton("Retake", fill = Color.White.copy(0.12f)) { shot.value = null } }
            Box(Modifier.weight(1f)) { PanelButton("Send", fill = Brand.orange) {
                // Sends the shot as PNG bytes with the caption, which may be empty, then closes.
                shot.value?.let { ChatManager.sendImage(it.pngBytes(), caption.value); onClose() }
            } }
        }
    }
}

// ── voice-message dialog ──

private fun DisposableEffectScope.voiceDialogEffect(
    recorder: VoiceRecorder,
    state: androidx.compose.runtime.MutableState<String>,
): DisposableEffectResult =
    onDispose { recorder.cancel(); state.value = "off" }

private fun stopVoiceRecording(
    recorder: VoiceRecorder,
    onClose: () -> Unit,
    result: androidx.compose.runtime.MutableState<Pair<String, Double>?>,
    state: androidx.compose.runtime.MutableState<String>,
) {
    // stop() returns null for a recording that is too short.
    result.value = recorder.stop()
    state.value = "done"
    // A null result closes the dialog at once, so there is nothing to send.
    if (result.value == null) { UiState.showToast("Too short"); onClose() }
}

private fun sendVoiceRecording(
    onClose: () -> Unit,
    result: androidx.compose.runtime.MutableState<Pair<String, Double>?>,
) {
    // Closes even when there is no result, so the dialog never stays open after Send.
    result.value?.let { (b64, dur) -> ChatManager.sendAudio(b64, dur) }; onClose()
}
