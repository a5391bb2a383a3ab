/*
 * Suspends collecting FriendManager.loadedOnce, passing each emitted value to
 * FriendsLoadedCollector for UiState.
 */
package club.sydelix.desktop

suspend fun collectFriendsLoaded() { club.sydelix.shared.FriendManager.loadedOnce.collect(FriendsLoadedCollector) }
