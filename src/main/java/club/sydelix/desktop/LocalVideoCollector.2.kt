package club.sydelix.desktop

import dev.onvoid.webrtc.media.video.VideoTrack

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [GroupCallManager.localVideo] into UiState. */
internal object LocalVideoCollector : FlowCollector<@JvmWildcard VideoTrack?> {
    /**
     * Null is stored as is, clearing any track held before.
     */
    override suspend fun emit(value: @JvmWildcard VideoTrack?) {
        UiState.groupLocalVideo = value
    }
}
