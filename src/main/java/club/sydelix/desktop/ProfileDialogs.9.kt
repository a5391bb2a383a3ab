package club.sydelix.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// The profile dialog's scrollable body: avatar, name (renameable for friends), about text,
// call and chat actions, the about-me images and the unfriend/report actions.
@Composable
private fun profileDialogContent(
    friend: FriendItem?,
    hasCustomName: Boolean,
    accountName: String,
    preview: Boolean,
    fromChat: Boolean,
    isFriend: Boolean,
    image: MutableState<String?>,
    viewing: MutableState<String?>,
    renaming: MutableState<Boolean>,
    peerId: String,
    name: MutableState<String>,
    renameText: MutableState<String>,
    about: MutableState<String>,
    onClose: () -> Unit,
    aboutImages: MutableState<AboutImages>,
    scope: CoroutineScope,
    confirm: MutableState<String?>,
) =
    Column(
        Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Avatar inside a ring coloured by the friend's system palette
        Box(Modifier.size(126.dp).clip(CircleShape).border(3.dp, systemGradient(BrandTheme.palette(friend?.systemId)), CircleShape), Alignment.Center) {
            // Keyed on the URL so the preview callback is rebuilt only when the picture changes;
            // with no picture there is no callback.
            AvatarThumb(120, blocked = false, url = image.value, onPreview = image.value?.let { b -> remember(b) { { viewing.value = b } } })
        }
        // The account name appears in grey only when a custom name is shown in its place.
        if (hasCustomName) Text(accountName, color = Color.Gray, fontSize = 14.sp)
        // Your name for this friend — friends can click it to rename; the original name can be restored
        if (renaming.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                PanelField(renameText.value, { renameText.value = it }, "Name for this friend", modifier = Modifier.weight(1f))
                Text("Save", modifier = Modifier.plainClickable { saveRename(accountName, peerId, renameText, name, renaming) }, color = Brand.orange, fontWeight = FontWeight.SemiBold)
                // Cancel leaves renameText as it is; it is reseeded from the shown name the next
                // time renaming starts.
                Text("Cancel", modifier = Modifier.plainClickable { renaming.value = false }, color = Color.White.copy(alpha = 0.7f))
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only friends can click the name to rename it; an empty name is shown as "Peer".
                Text(
                    name.value.ifEmpty { "Peer" },
                    modifier = Modifier.plainClickable(isFriend) {
                        // Seed the field with the current name so editing starts from what is
                        // displayed.
                        renameText.value = name.value
                        renaming.value = true
                    },
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // Restoring needs both friendship and a custom name; otherwise there is nothing to
                // restore.
                if (isFriend && hasCustomName) {
                    Icon(Icons.Filled.Replay, "Restore original name", tint = Brand.yellow, modifier = Modifier.size(20.dp).plainClickable { restoreOriginalName(accountName, peerId, name) })
                }
            }
        }
        if (about.value.isNotEmpty()) {
            Text(about.value, color = Color.White.copy(alpha = 0.6f), fontSize = 19.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
        }

        // A preview shows no call or chat actions.
        if (!preview) {
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                CallButtonPair({ VoiceCallButton(onClose, peerId, name) }, { VideoCallButton(onClose, peerId, name) })
                // Hidden when the dialog was opened from the chat itself.
                if (!fromChat) {
                    ProfileActionButton(Icons.AutoMirrored.Filled.Message, "Chat") {
                        onClose()
                        UiState.openChat(ChatTarget(peerId, name.value))
                    }
                }
            }
        }

        // Their own picture first, then their about-me images (flagged as video where marked)
        val mine = image.value.let { if (it != null) AboutItem(it, false) else null }
        // The tile list is the own picture (never a video) followed by the about-me images. A
        // missing video flag counts as false: 3 images with 2 flags make the third a picture. When
        // the own picture exists, tile i is about-me image i-1.
        val photos = listOfNotNull(mine) + aboutImages.value.images.mapIndexed { i, u -> AboutItem(u, aboutImages.value.isVideo().getOrElse(i) { false }) }
        if (photos.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Text("About me in images", color = Color.White, fontSize = 16.sp)
                ProfileTileGrid(photos.size) { i, cell ->
                    AboutPhotoTile(photos, scope, peerId, friend, image, viewing, i, cell)
                }
            }
        }

        // The gap is kept only when slide and report actions follow.
        if (!preview) Spacer(Modifier.height(40.dp))

        // A chat origin takes precedence, so a friend opened from a chat gets clear-history rather
        // than unfriend. Unfriend labels cut the name to 11 characters plus an ellipsis, so a
        // 15-character name shows its first 11.
        if (!preview && fromChat) {
            // From inside a chat: slide to clear the chat history
            SlideToAction("Slide to clear your Chat history") { confirm.value = "clear" }
        } else if (!preview && isFriend) {
            // Friends only: a slide-to-unfriend button (orange)
            SlideToAction("Slide to unfriend ${name.value.take(11)}${if (name.value.length > 11) "\u2026" else ""}", listOf(Brand.orange, Brand.orangeDeep)) { confirm.value = "unfriend" }
        }
        // Report is available whenever this isn't a preview
        if (!preview) {
            Row(
                Modifier.padding(top = 34.dp).plainClickable { confirm.value = "report" },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Flag, null, Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.45f))
                Spacer(Modifier.width(6.dp))
                // A non-filling weight lets a long name shrink and ellipsize on one line.
                Text("Report ${name.value.ifEmpty { "this Peer" }}", color = Color.White.copy(alpha = 0.45f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            }
        }
    }
