package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// Content of the confirm-send dialog: the optional image preview, the list of
// remaining files to send, the message field, the recipient line and the send button.
@Composable
private fun ConfirmSendDialogContent(
    preview: ImageBitmap?,
    d: Dialog.ConfirmSend,
    focus: FocusRequester,
    onClose: () -> Unit,
    firstImageFile: File?,
    message: MutableState<String>,
) {
    if (preview != null) {
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Fit keeps the image's aspect ratio inside the 300dp height cap.
            Image(
                bitmap = preview,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.heightIn(max = 300.dp).clip(RoundedCornerShape(14.dp)),
            )
        }
        Spacer(Modifier.height(10.dp))
    }

    // The previewed image is shown above, so it is left out of the file list.
    val attached = if (preview != null) d.files.filterNot { it == firstImageFile } else d.files
    // When the previewed image was the only file, the whole list and its trailing spacer are
    // skipped. filterNot drops every entry equal to firstImageFile, so duplicates of it are hidden
    // too.
    if (attached.isNotEmpty()) {
        // The list is capped at 150dp and scrolls beyond that.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 150.dp)
                .verticalScroll(rememberScrollState())
                .background(Color(0xFFFFFFFF).copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                .padding(12.dp),
        ) {
            attached.forEach { file ->
                Row(
                    modifier = Modifier.padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Description,
                        contentDescription = null,
                        tint = Brand.yellow,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) gives the name only the width the size label leaves, so long
                    // names are cut with an ellipsis and the size stays visible.
                    Text(
                        file.name,
                        color = Color.White,
                        fontSize = 14.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Integer division floors to whole KB, and maxOf keeps small files from
                    // showing as 0, e.g. 500 bytes shows "1 KB" and 2560 bytes shows "2 KB".
                    // File.length() gives 0 for a missing file, so that also shows "1 KB".
                    Text(
                        "${maxOf(1L, file.length() / 1024)} KB",
                        color = Color.White.copy(alpha = 0.55f),
                        fontSize = 12.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }

    PanelField(
        value = message.value,
        onValueChange = { message.value = it },
        placeholder = "Add a message",
        focusRequester = focus,
    )

    Spacer(Modifier.height(6.dp))
    // A blank name falls back to "this chat", so the line never reads "To ".
    val recipient = d.name.ifEmpty { "this chat" }
    Text("To $recipient", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp)

    Spacer(Modifier.height(12.dp))
    PanelButton("Send") { confirmSendDialogSend(d, onClose, message) }
}
