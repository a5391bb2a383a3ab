/*
 * Rebuilds the pending-request collection from scratch on each emitted map, so requests dropped
 * from the map also vanish from the UI.
 */
package club.sydelix.desktop

import club.sydelix.shared.FriendManager

/**
 * Mirror [FriendManager.incomingChatRequests] into [UiState.pendingRequests],
 * sorted case-insensitively by value.
 */
internal suspend fun mirrorIncomingChatRequests() {
    FriendManager.incomingChatRequests.collect { map ->
        UiState.pendingRequests.clear()
        // sortedBy is stable, so requests with equal lowercased values keep the map's iteration
        // order.
        UiState.pendingRequests.addAll(
            map.entries
                .sortedBy { it.value.lowercase() }
                .map { IncomingRequest(it.key, it.value) },
        )
    }
}
