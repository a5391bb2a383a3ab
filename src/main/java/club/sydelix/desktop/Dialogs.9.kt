package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.image.BufferedImage

@Composable
fun FullTextDialog(text: String, onClose: () -> Unit) {
  ModalPanel("Message", 640, onClose) {
    // Long text scrolls inside a box capped at 420 dp instead of growing the panel.
    Box(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
      Text(text, color = Ink, fontSize = 15.sp)
    }
  }
}

@Composable
fun AddByCodeDialog(onAdd: (String) -> Unit, onClose: () -> Unit) {
  // Declared up here so the text field and doAdd() share it.
  var code by remember { mutableStateOf("") }
  // Blank or whitespace-only input never reaches onAdd, but the dialog still closes. The code is
  // trimmed before it is passed on.
  fun doAdd() { val t = code.trim(); if (t.isNotBlank()) onAdd(t); onClose() }
  ModalPanel("Add friend", 440, onClose, footer = {
    AccentMark(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp), onClick = { doAdd() }) {
      GlyphIcon(Glyphs.add, size = 14.dp, color = Accent); Spacer(Modifier.width(6.dp))
      Text("Add", color = Accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
  }) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text("Add a contact code, or under the node-less features (seedless backup + distributed attachments) — to retrieve the attachment for a message you received from it.",
        color = Muted, fontSize = 12.sp)
      TextField(code, { code = it }, label = "peer code / uuid",
        placeholder = RtpPeers.pickOne(UiState.knownPeerCodesSnapshot()) ?: "peer code or uuid",
        modifier = Modifier.fillMaxWidth())
    }
  }
}

@Composable
private fun InviteDialog(onClose: () -> Unit) {
  // Joined with a dot. With no join token yet, the copied text begins with "pending.".
  val host = "${Transport.currentJoinToken() ?: "pending"}.${Transport.localPeer()}"
  var alsoFriend by remember { mutableStateOf(true) }
  // Once set, copied stays true for the life of the dialog. The footer button copies and closes
  // without touching it.
  var copied by remember { mutableStateOf(false) }
  ModalPanel("Invite link", 420, onClose, footer = {
    AccentMark(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp), onClick = {
      copyToClipboard(host); onClose()
    }) {
      GlyphIcon(Glyphs.check, size = 14.dp, color = Accent); Spacer(Modifier.width(6.dp))
      Text("Copy host name", color = Accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
  }) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Text("Anyone rigged to this peer passes live:", color = Muted, fontSize = 12.sp)
      Row(Modifier.fillMaxWidth().clickable { copyToClipboard(host); copied = true },
        verticalAlignment = Alignment.CenterVertically) {
        Text(host, color = Accent, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        GlyphIcon(if (copied) Glyphs.check else Glyphs.copy, size = 14.dp, color = if (copied) Accent else Subtle)
      }
      LabeledSwitch("Also add them as a friend when I open the link", alsoFriend) { alsoFriend = it }
    }
  }
}

@Composable
private fun CameraDialog(onClose: () -> Unit) {
  var opened by remember { mutableStateOf<Boolean?>(false) }
  var preview by remember { mutableStateOf<ImageBitmap?>(null) }
  var shot by remember { mutableStateOf<BufferedImage?>(null) }
  var caption by remember { mutableStateOf("") }
  var cameraName by remember { mutableStateOf(Camera.currentName()) }
  var cameras by remember { mutableStateOf(Camera.listNames()) }
  var cameraMenu by remember { mutableStateOf(false) }
  // Keyed on cameraName, so picking another camera disposes this effect (closing the camera and
  // clearing the preview) and opens the new one. opened is set true only after open() returns;
  // onError can later set it back to false.
  DisposableEffect(cameraName) {
    Camera.open(cameraName, onFrame = { preview = it.toComposeImageBitmap() }, onError = { opened = false })
    opened = true
    onDispose { Camera.close(); preview = null }
  }
  fun snapPhoto() {
    // The label falls back to "Connecting…" from here on. If takePhoto() returns null, shot stays
    // null and the dialog remains in webcam mode.
    opened = false
    Camera.takePhoto()?.let { shot = it }
  }
  // All of the following is derived from shot: a captured image switches the title, footer buttons
  // and caption field to send mode.
  val sending = shot != null
  val title = if (sending) "Send photo" else "Webcam"
  ModalPanel(title, 580, onClose, footer = {
    Row(verticalAlignment = Alignment.CenterVertically) {
      if (cameras.size > 1) {
        Box {
          AccentMark(onClick = { cameraMenu = true }) {
            GlyphIcon(Glyphs.cameraSwitch, size = 14.dp, color = Muted); Spacer(Modifier.width(6.dp))
            Text("Camera", color = Muted, fontSize = 12.sp)
          }
          DropdownMenu(expanded = cameraMenu, onDismissRequest = { cameraMenu = false }) {
            for (n in cameras) {
              DropdownMenuItem(
                text = { Text(n, fontSize = 13.sp, fontWeight = if (n == cameraName) FontWeight.SemiBold else FontWeight.Normal) },
                leadingIcon = { if (n == cameraName) GlyphIcon(Glyphs.check, size = 13.dp, color = Accent) },
                onClick = {
                  cameraMenu = false
                  if (n != cameraName) {
                    cameraName = n
                    // Drops the old camera's last frame so it is not shown while the newly
                    // selected camera starts up.
                    preview = null
                  }
                },
              )
            }
          }
        }
        // Only present alongside the camera switcher, pushing the remaining buttons to the far end
        // of the row.
        Spacer(Modifier.weight(1f))
      }
      if (sending) {
        // Retake reopens the camera here directly because cameraName has not changed, so the
        // effect above will not run again.
        AccentMark(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp), onClick = { shot = null; Camera.clear(); opened = true; Camera.open(cameraName, onFrame = { preview = it.toComposeImageBitmap() }, onError = { opened = false }) }) {
          GlyphIcon(Glyphs.close, size = 13.dp, color = Muted); Spacer(Modifier.width(6.dp))
          Text("Retake", color = Muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.width(8.dp))
        AccentMark(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp), onClick = {
          shot?.let {
            // Only sends when a shot exists. The dialog closes either way.
            UiState.sendImage(Media.toPeerJpegBase64(it), caption)
            Camera.clear()
            shot = null
          }
          onClose()
        }) {
          GlyphIcon(Glyphs.send, size = 14.dp, color = Accent); Spacer(Modifier.width(6.dp))
          Text("Send", color = Accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
      } else {
        AccentMark(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp), onClick = { snapPhoto() }) {
          GlyphIcon(Glyphs.camera, size = 14.dp, color = Accent)
          Spacer(Modifier.width(6.dp)); Text(if (opened == true) "Snap" else "Connecting…", color = Accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
      }
    }
  }) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      Box(Modifier.fillMaxWidth().heightIn(min = 240.dp).clip(RoundedCornerShape(10.dp)).background(SurfaceColor), contentAlignment = Alignment.Center) {
        // Copied to a local so the delegated state can be smart-cast. preview has no such copy, so
        // it needs !! after its own null check.
        val img = shot
        when {
          img != null -> Image(img.toComposeImageBitmap(), "photo", Modifier.fillMaxWidth())
          preview != null -> Image(preview!!, "preview", Modifier.fillMaxWidth())
          else -> Row(verticalAlignment = Alignment.CenterVertically) {
            GlyphIcon(Glyphs.camera, size = 16.dp, color = Subtle); Spacer(Modifier.width(8.dp))
            // The hint depends on whether any camera names are listed right now, not on the state
            // of the one that was opened.
            Text(if (RtpPeers.pickOne(Camera.listNames()) != null) "No camera permission?" else "No camera found.", color = Subtle, fontSize = 12.sp)
          }
        }
      }
      if (sending) TextField(caption, { caption = it }, label = "caption (optional)", placeholder = "say something about it…")
    }
  }
}

@Composable
fun ConfirmSendDialog(d: Dialog.ConfirmSend, onClose: () -> Unit) {
  var message by remember { mutableStateOf("") }
  // A captured image goes out as an image message; otherwise the picked files are sent.
  fun send() {
    val text = message.trim()
    // An image takes precedence: when d.image is set, d.files is not sent.
    if (d.image != null) {
      UiState.sendImagesTo(d.key, listOf(Media.toPeerJpegBase64(d.image)), text)
    } else {
      SendTo.send(d.files, listOf(d.key), text)
    }
    // Called right after handing off the send, before the dialog closes, whichever branch ran.
    d.onSent()
    onClose()
  }
  ModalPanel("Send", 440, onClose, footer = {
    AccentMark(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 7.dp), onClick = { send() }) {
      GlyphIcon(Glyphs.send, size = 14.dp, color = Accent); Spacer(Modifier.width(6.dp))
      Text("Send", color = Accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
  }) {
    TextField(message, { message = it }, label = "message (optional)", modifier = Modifier.fillMaxWidth())
  }
}
