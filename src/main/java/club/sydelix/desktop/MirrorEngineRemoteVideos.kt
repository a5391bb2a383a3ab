/*
 * Collects remoteVideos into RemoteVideosCollector, suspending until the flow ends or the
 * coroutine is cancelled.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

/** Mirrors [GroupCallManager.remoteVideos] into UiState. */
internal suspend fun mirrorEngineRemoteVideos() {
    GroupCallManager.remoteVideos.collect(RemoteVideosCollector)
}
