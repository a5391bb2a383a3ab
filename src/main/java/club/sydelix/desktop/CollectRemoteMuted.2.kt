package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

internal suspend fun collectRemoteMuted() {
    // Suspends until the flow completes or this coroutine is cancelled.
    GroupCallManager.remoteMuted.collect(RemoteMutedCollector)
}
