package club.sydelix.desktop

import club.sydelix.shared.ChatManager

/**
 * Mirror [ChatManager.replyDraft] into Compose state as a UI message.
 */
internal suspend fun mirrorReplyDraft() {
    // A null draft clears the UI draft; otherwise the draft goes through toUi.
    ChatManager.replyDraft.collect { draft ->
        UiState.replyDraft = draft?.let { UiState.toUi(it) }
    }
}
