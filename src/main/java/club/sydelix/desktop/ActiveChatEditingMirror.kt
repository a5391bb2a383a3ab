package club.sydelix.desktop

import club.sydelix.shared.ChatManager

/**
 * Drop the inline edit draft when no chat is active.
 */
internal suspend fun mirrorActiveChatEditing() {
    // Only null clears editing, so switching chats leaves the draft in place.
    ChatManager.activeChat
        .collect { active ->
            if (active == null) UiState.editing = null
        }
}
