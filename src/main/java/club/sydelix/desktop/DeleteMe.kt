package club.sydelix.desktop

import club.sydelix.shared.ChatManager
import club.sydelix.shared.ChatStore
import club.sydelix.shared.Engine
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi

/**
 * Delete this account on the server. On success stop the engine,
 * wipe every local store and reset the UI. Passes the error message, or null, to [onDone].
 */
internal suspend fun deleteMe(me: String, onDone: (String?) -> Unit) {
    // Chats are cleared before the server call, so they stay gone even if deletion fails; errors
    // here are ignored.
    if (UiState.live) runCatching { ChatManager.clearAllChats() }
    val result = PeersApi.deletePeer(me)
    // Local state is wiped only when the server deletion succeeded.
    if (result.isSuccess) {
        Engine.stop()
        UiState.mirrors?.cancel()
        ChatStore.clearAll()
        Identity.clearAll()
        Identity.hasProfileFlow.value = false
        UiState.friends.clear(); UiState.groups.clear(); UiState.transcripts.clear()
        UiState.activeChat = null; UiState.screen = Screen.FRIENDS
        UiState.hasIdentity = false; UiState.friendsLoaded = false
    }
    // Receives null on success.
    onDone(result.exceptionOrNull()?.message)
}
