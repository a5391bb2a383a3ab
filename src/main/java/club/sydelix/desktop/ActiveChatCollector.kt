package club.sydelix.desktop

import club.sydelix.shared.ActiveChat
import club.sydelix.shared.ChatStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Converts each active chat into a [ChatTarget] (or null when no chat is
 * open) and stores it in [UiState.activeChat].
 */
internal object ActiveChatCollector : FlowCollector<ActiveChat?> {
    override suspend fun emit(value: ActiveChat?) {
        // The last flag is true only for WAITING; any other status gives false.
        UiState.activeChat = value?.let { ChatTarget(it.peerId, it.name, it.groupId, it.status == ChatStatus.WAITING) }
    }
}
