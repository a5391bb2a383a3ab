package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

/**
 * Marks the friend list as not loaded and bumps the profile version on each emission,
 * so both get reloaded.
 */
internal object FriendsReloadCollector : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The Unit value carries nothing; every emission alone triggers the reload.
        UiState.friendsLoaded = false
        UiState.profileVersion++
    }
}
