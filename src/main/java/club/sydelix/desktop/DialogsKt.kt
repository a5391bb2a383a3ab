package club.sydelix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import club.sydelix.shared.Identity
import java.awt.image.BufferedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
private fun CameraDialog(
    onClose: () -> Unit,
    onPhoto: ((BufferedImage) -> Unit)? = null,
) {
    val camera = remember { Camera() }
    // Null means opening is in progress; true or false is the result of the last open attempt.
    var opened by remember { mutableStateOf<Boolean?>(null) }
    var preview by remember { mutableStateOf<ImageBitmap?>(null) }
    var shot by remember { mutableStateOf<BufferedImage?>(null) }
    var caption by remember { mutableStateOf("") }
    var cameras by remember { mutableStateOf<List<String>>(emptyList()) }
    var cameraMenu by remember { mutableStateOf(false) } // whether the camera picker is open
    var cameraName by remember { mutableStateOf(Identity.cameraName()) }

    // Reopens the selected camera whenever its name changes, then polls the latest frame
    // into the preview until the camera is gone or a shot has been taken.
    LaunchedEffect(cameraName) {
        opened = null
        preview = null
        opened = withContext(Dispatchers.IO) { openCamera(camera, cameraName) }
        // The camera list is queried only while it is still empty.
        if (cameras.isEmpty()) cameras = withContext(Dispatchers.IO) { listCameras(camera) }
        // Polling ends once a shot exists and only restarts when cameraName changes, because the
        // effect is keyed on the name alone.
        while (opened == true && shot == null) {
            // A null frame keeps the previous preview on screen.
            camera.latest?.let { preview = it.toComposeImageBitmap() }
            // Refreshes the preview about ten times per second.
            delay(100)
        }
    }
    // Releases the camera when the dialog leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            camera.close()
        }
    }

    ModalPanel("Camera", width = 560, onClose = onClose) {
        cameraDialogContent(camera, onPhoto, cameras, cameraName, cameraMenu, shot, preview, opened, onClose, caption)
    }
}
