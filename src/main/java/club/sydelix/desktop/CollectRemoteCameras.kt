package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

internal suspend fun collectRemoteCameras() {
    // Suspends until the flow completes or this coroutine is cancelled.
    GroupCallManager.remoteCameras.collect(RemoteCamerasCollector)
}
