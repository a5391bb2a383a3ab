package club.sydelix.desktop

import club.sydelix.shared.CallManager

internal suspend fun collectLocalVideo() {
    // Suspends until the flow completes or this coroutine is cancelled.
    CallManager.localVideo.collect(LocalVideoCollector)
}
