package club.sydelix.desktop

import club.sydelix.shared.ChatManager

/**
 * Mirror the shared [club.sydelix.shared.ChatManager.activeChat] into Compose
 * state.
 */
internal suspend fun mirrorActiveChat() {
    // Every emission, including null, goes to ActiveChatCollector unchanged.
    ChatManager.activeChat.collect(ActiveChatCollector)
}
