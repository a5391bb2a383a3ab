package club.sydelix.desktop

import club.sydelix.shared.ChatManager

/**
 * Mirror [ChatManager.messages] into Compose state: [UiState.raw] holds the
 * messages keyed by id, and the active peer's entry in `transcripts` gets
 * the UI-converted list.
 */
internal suspend fun mirrorChatMessages() {
    ChatManager.messages.collect { list ->
        UiState.raw = list.associateBy { it.id }
        // The active chat is read at emission time. With none open, only raw updates and
        // transcripts stay unchanged.
        val active = ChatManager.activeChat.value ?: return@collect
        UiState.transcripts[active.peerId] = list.map { UiState.toUi(it) }
    }
}
