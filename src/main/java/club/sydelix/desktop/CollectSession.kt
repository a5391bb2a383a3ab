package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

internal suspend fun collectSession() {
    // Suspends until the flow completes or this coroutine is cancelled.
    GroupCallManager.session.collect(SessionCollector)
}
