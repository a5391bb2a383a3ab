package club.sydelix.desktop

import club.sydelix.shared.CallManager

internal suspend fun collectRemoteVideo() {
    // Suspends until the flow completes or this coroutine is cancelled.
    CallManager.remoteVideo.collect(RemoteVideoCollector)
}
