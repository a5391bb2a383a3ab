package club.sydelix.desktop

import club.sydelix.shared.ChatManager
import club.sydelix.shared.GroupManager
import club.sydelix.shared.Identity
import kotlinx.coroutines.flow.combine

internal suspend fun collectGroups() {
    // Recomputes on any change to groups or unread counts; each result replaces UiState.groups
    // wholesale.
    combine(GroupManager.groups, ChatManager.unread) { groups, unread ->
        val me = Identity.peerId()
        // A group with no unread entry shows zero.
        groups.map { p ->
            GroupItem(
                p.id,
                p.name,
                p.imageBase64,
                p.adminUuid == me,
                unread[ChatManager.groupKey(p.id, p.systemId)] ?: 0,
                p.systemId,
            )
        }
    }.collect { list ->
        UiState.groups.clear(); UiState.groups.addAll(list)
    }
}
