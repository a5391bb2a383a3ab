package club.sydelix.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.awt.image.BufferedImage

// One menu item per known camera; clicking an item selects that camera.
@Composable
private fun ColumnScope.cameraMenuItems(
    cameras: MutableState<List<String>>,
    cameraMenu: MutableState<Boolean>,
    shot: MutableState<BufferedImage?>,
    cameraName: MutableState<String>,
) {
    // Click handlers are remembered per camera name, so recomposition reuses them until that name
    // changes.
    cameraList(cameras).forEach { n ->
        val onItemClick = remember(n) { { cameraItemClick(n, cameraMenu, shot, cameraName) } }
        DropdownMenuItem(
            text = { cameraItemText(n) },
            onClick = onItemClick,
        )
    }
}

private fun captureLatest(camera: Camera, shot: MutableState<BufferedImage?>) {
    shot.value = camera.latest
}

private fun confirmPhoto(onPhoto: (BufferedImage) -> Unit, onClose: () -> Unit, shot: MutableState<BufferedImage?>) {
    // With no captured shot, onPhoto is skipped but the dialog still closes.
    shot.value?.let(onPhoto)
    onClose()
}

private fun updateCaption(caption: MutableState<String>, s: String) {
    caption.value = s
}

private fun sendPhoto(onClose: () -> Unit, shot: MutableState<BufferedImage?>, caption: MutableState<String>) {
    // Without a shot nothing is sent, not even the caption; the dialog closes either way.
    shot.value?.let {
        UiState.sendImages(listOf(Media.toPeerJpegBase64(it)), caption.value)
    }
    onClose()
}
