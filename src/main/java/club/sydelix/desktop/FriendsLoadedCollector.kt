/*
 * Writes each collected Boolean into UiState.friendsLoaded and keeps no state of its own.
 */
package club.sydelix.desktop

object FriendsLoadedCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.friendsLoaded = value
    }
}
