package club.sydelix.desktop

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import club.sydelix.shared.ChatManager
import club.sydelix.shared.GroupCallSession
import kotlin.random.Random

// This file is an excerpt of a larger screen file. It holds the small helpers that
// resolve peer names and images, manage the self-view swap state, and start chats,
// plus the minimized-overlay content that sizes the muted-mic glyph.
// Members from other parts that this code uses:
//   fun MutedMicGlyph(size: Dp, alpha: Float)

/** Room-provided names and images win; a loaded friend's entry is the fallback. */
private fun nameOf(names: Map<String, String>, pid: String): String =
    names[pid]?.takeIf { it.isNotEmpty() }
        ?: UiState.friends.firstOrNull { it.id == pid }?.name?.takeIf { it.isNotEmpty() } ?: "Peer"
/**
 * Unlike nameOf, an empty room image is kept; the friend's image is used only when the key is
 * absent.
 */
private fun imageOf(images: Map<String, String>, pid: String): String? =
    images[pid] ?: UiState.friends.firstOrNull { it.id == pid }?.imageBase64

// Self-view swap. `selfBig` = our own camera occupies the big tile; `swapPartner` = the
// partner shown in the small corner while swapped. Only does anything while our camera is on:
// an active swap is undone, otherwise a random big-tile partner is picked and we go big.
private fun toggleSwap(
    myCameraOn: Boolean,
    swapActive: Boolean,
    bigIds: List<String>,
    selfBig: MutableState<Boolean>,
    swapPartner: MutableState<String?>,
) {
    if (!myCameraOn) return
    if (swapActive) {
        // Undoing clears only selfBig; swapPartner keeps its last value until the next swap
        // overwrites it.
        selfBig.value = false
    } else {
        // On an empty bigIds the partner is null, yet selfBig is still set, so we go big with no
        // corner partner.
        swapPartner.value = bigIds.randomOrNull(Random)
        selfBig.value = true
    }
}

private fun minimize() { UiState.minimizeCall(reopenable = true) }

private fun openChat(
    solo: String?,
    sess: GroupCallSession,
    groupName: String,
    names: Map<String, String>,
) {
    // A single partner wins over the group chat, even for non-ad-hoc calls.
    if (solo != null) {
        minimize()
        ChatManager.startChat(solo, nameOf(names, solo))
    } else if (sess.adhoc) {
        // An ad-hoc call without a single partner has no group chat to open.
        UiState.showToast("This call has no group chat")
    } else {
        minimize()
        ChatManager.startGroupChat(sess.groupId, groupName, sess.systemId)
    }
}

/** The minimized-bubble muted-mic glyph, sized to 0.88 of half the smaller bubble dimension. */
@Composable
private fun BoxWithConstraintsScope.MutedMicOverlayContent(alpha: Float) {
    val minDim = if (maxWidth < maxHeight) maxWidth else maxHeight
    // Example: a 200×120 bubble gives minDim 120, half 60, glyph 52.8.
    MutedMicGlyph(size = (minDim / 2) * 0.88f, alpha = alpha)
}
