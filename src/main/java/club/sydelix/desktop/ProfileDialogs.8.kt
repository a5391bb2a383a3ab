package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import club.sydelix.shared.FriendManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun openViewer(b: String, viewing: MutableState<String>) {
    setViewing(viewing, b)
}

private fun startRename(name: MutableState<String>, renameText: MutableState<String>, renaming: MutableState<Boolean>) {
    setRenameText(renameText, nameOf(name))
    setRenaming(renaming, true)
}

private fun clearFriendName(accountName: String, peerId: String, name: MutableState<String>) {
    // The shown name falls back to accountName at once, while an empty stored name clears the
    // custom one.
    setName(name, accountName)
    FriendManager.setFriendName(peerId, "")
}

private fun limitRenameText(renameText: MutableState<String>, it: String) {
    // Input past 40 characters is cut off silently rather than rejected.
    setRenameText(renameText, it.take(40))
}

// An empty name or the account name itself clears the stored custom name.
private fun confirmRename(accountName: String, peerId: String, renameText: MutableState<String>, name: MutableState<String>, renaming: MutableState<Boolean>) {
    val t = renameTextOf(renameText).trim()
    // When accountName is empty, an empty entry keeps the name already shown rather than blanking
    // it.
    val s = if (t.isNotEmpty() && t != accountName) t
    else if (accountName.isEmpty()) nameOf(name) else accountName
    setName(name, s)
    // Only an exact match with accountName stores "" explicitly; a blank entry stores "" because t
    // is already empty after trim.
    FriendManager.setFriendName(peerId, if (t == accountName) "" else t)
    setRenaming(renaming, false)
}

@Composable private fun videoCallButton(onClose: () -> Unit, peerId: String, name: MutableState<String>) {
    // The dialog closes before the call starts; true requests video.
    ProfileActionButton(Icons.Filled.Videocam, "Video call") { onClose(); UiState.startCall(peerId, nameOf(name), true) }
}

@Composable private fun audioCallButton(onClose: () -> Unit, peerId: String, name: MutableState<String>) {
    ProfileActionButton(Icons.Filled.Call, "Audio call") { onClose(); UiState.startCall(peerId, nameOf(name), false) }
}

@Composable private fun profileTileContent(img: ImageBitmap?, item: AboutItem) {
    if (img != null) Image(bitmap = img, contentDescription = null, modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop)
    if (item.isVideo()) Icon(Icons.Filled.PlayCircle, contentDescription = "Play",
        modifier = Modifier.size(34.dp), tint = Color.White)
}

@Composable private fun profilePhotoTile(photos: List<AboutItem>, scope: CoroutineScope,
        peerId: String, friend: FriendItem?, image: MutableState<ImageBitmap?>,
        viewing: MutableState<String>, i: Int, size: Dp) {
    // i must be a valid index into photos.
    val item = photos[i]
    val img = rememberBase64Image(item.imageBase64)
    ProfileTileShell(
        size, Modifier.plainClickable {
            // Videos load a frame in the background by their index in photos; photos open the
            // viewer with their base64 data directly.
            if (item.isVideo()) scope.launch { loadVideoFrame(peerId, i, image) }
            else openViewer(item.imageBase64, viewing)
        },
        systemGradient(BrandTheme.palette(friend?.systemId))
    ) { profileTileContent(img, item) }
}
