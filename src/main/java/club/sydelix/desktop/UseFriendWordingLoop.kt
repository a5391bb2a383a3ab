/*
 * Each emission of Wording.useFriendFlow makes UseFriendWordingCollector refresh
 * UiState.useFriendWording while collection runs.
 */
package club.sydelix.desktop

import club.sydelix.shared.Wording

internal suspend fun useFriendWordingLoop() {
    Wording.useFriendFlow.collect(UseFriendWordingCollector)
}
