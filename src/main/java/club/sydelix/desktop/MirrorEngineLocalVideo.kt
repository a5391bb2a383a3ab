/*
 * Collects localVideo into GroupLocalVideoCollector, suspending until the flow ends or the
 * coroutine is cancelled.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

/** Mirrors [GroupCallManager.localVideo] into UiState. */
internal suspend fun mirrorEngineLocalVideo() {
    GroupCallManager.localVideo.collect(GroupLocalVideoCollector)
}
