package club.sydelix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import club.sydelix.shared.FriendManager
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi

// Shows a peer's profile (or, in preview, the user's own profile as others see it), with the
// friend actions and the confirm, report and image viewer dialogs they open.
@Composable
fun ProfileDialog(peerId: String, fromChat: Boolean, onClose: () -> Unit, preview: Boolean = false) {
    val scope = rememberCoroutineScope()
    val friend = UiState.friends.firstOrNull { it.id == peerId }
    // Preview forces false, so the user's own profile never shows friend actions even if the id is
    // in the friends list.
    val isFriend = friend != null && !preview
    // Remembered without keys, so this reads the friends list once; later list changes don't
    // refresh accountName.
    val profile = remember { FriendManager.friends.value.firstOrNull { it.uuid == peerId } }
    // These start from cached friend data (or the user's identity in preview); non-friends start
    // empty until the fetch below fills them.
    val name = remember { mutableStateOf(if (preview) Identity.name() else friend?.name ?: "") }
    val about = remember { mutableStateOf(if (preview) Identity.aboutMe() else friend?.aboutMe ?: "") }
    val image = remember { mutableStateOf(if (preview) Identity.imageBase64() else friend?.imageBase64) }
    val aboutImages = remember { mutableStateOf(PeersApi.PeerImages(emptyList(), emptyList())) }
    val renaming = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf<String?>(null) }
    val viewing = remember { mutableStateOf<String?>(null) }
    val accountName = profile?.accountName ?: ""
    // True only when an account name is known and differs from the shown name, e.g. account "sam"
    // shown as "Sammy".
    val hasCustomName = accountName.isNotEmpty() && accountName != readName(name)

    LaunchedEffect(peerId) {
        val me = Identity.peerId()
        // Peers that aren't friends have no cached profile, so it is fetched here.
        if (friend == null && !preview) PeersApi.getPeer(peerId, me).onSuccess {
            writeName(name, it.name); writeAbout(about, it.aboutMe); writeImage(image, it.imageBase64)
        }
        // Runs for friends and preview too, since about images aren't part of the cached profile.
        writeAboutImages(aboutImages, PeersApi.peerImages(peerId, me))
    }

    ModalPanel(
        if (preview) "Your profile — as others see it" else "Profile", 560, onClose,
        actions = if (isFriend) {{ friendActions(friend, confirm, peerId) }} else null
    ) {
        profileBody(friend, hasCustomName, accountName, preview, fromChat, isFriend, image, viewing,
            renaming, peerId, name, renameText, about, onClose, aboutImages, scope, confirm)
    }

    // One key selects at most one dialog; null shows none.
    val c = readConfirm(confirm)
    when {
        c == "report" -> ReportDialog(readName(name),
            { writeConfirm(confirm, null) },
            { reason -> submitReport(peerId, onClose, confirm, reason) })
        c == "unfriend" -> BrandConfirmDialog(
            title = "Unfriend",
            subject = readName(name),
            message = "Are you sure you want to unfriend this Peer?",
            confirmLabel = "Unfriend",
            onDismiss = { writeConfirm(confirm, null) },
            onConfirm = { unfriend(peerId, onClose, confirm) })
        c == "clear" -> BrandConfirmDialog(
            title = "Delete Chat history with",
            subject = readName(name),
            message = "If you continue, all your chats, messages, and shared content—including photos, audio messages, videos, and files—will be permanently deleted. This action cannot be undone. Because PEERS.CLUB does not store recoverable copies of your data, your chat history cannot be restored.",
            confirmLabel = "Delete permanently",
            accent = Color.Red.copy(alpha = 0.85f),
            onDismiss = { writeConfirm(confirm, null) },
            onConfirm = { clearHistory(peerId, onClose, confirm) })
    }

    readViewing(viewing)?.let { ImageViewerDialog(it) { writeViewing(viewing, null) } }
}

private val reportReasons = listOf("Spam", "Harassment or bullying", "Inappropriate content", "Impersonation", "Other")
