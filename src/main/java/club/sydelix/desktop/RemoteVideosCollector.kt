/*
 * Replaces UiState.groupRemoteVideos with each map of video tracks the flow emits.
 */
package club.sydelix.desktop

import dev.onvoid.webrtc.media.video.VideoTrack

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [GroupCallManager.remoteVideos] into UiState. */
internal object RemoteVideosCollector : FlowCollector<Map<String, @JvmWildcard VideoTrack>> {
    override suspend fun emit(value: Map<String, @JvmWildcard VideoTrack>) {
        UiState.groupRemoteVideos = value
    }
}
