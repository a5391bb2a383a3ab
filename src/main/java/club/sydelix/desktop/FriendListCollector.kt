package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

/** Pushes each combined friend-list emission into [UiState]. */
internal object FriendListCollector : FlowCollector<List<FriendItem>> {
    override suspend fun emit(value: List<FriendItem>) {
        // Replaces the contents in place, so the same list instance stays shared.
        UiState.friends.clear(); UiState.friends.addAll(value)
    }
}
