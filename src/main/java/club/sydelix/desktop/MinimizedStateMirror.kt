package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

/**
 * Mirror [GroupCallManager.minimized] into Compose state.
 */
internal suspend fun mirrorMinimizedState() {
    // Suspends for as long as the flow emits, and each value overwrites the previous one.
    GroupCallManager.minimized.collect(GroupMinimizedCollector)
}
