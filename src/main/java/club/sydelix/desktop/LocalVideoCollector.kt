package club.sydelix.desktop

import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.flow.FlowCollector

internal object LocalVideoCollector : FlowCollector<VideoTrack?> {
    /**
     * A null emission is stored too, replacing the previous local track.
     */
    override suspend fun emit(value: VideoTrack?) {
        UiState.localVideo = value
    }
}

/** Mirrors [GroupCallManager.localVideo] into UiState. */
internal object GroupLocalVideoCollector : FlowCollector<@JvmWildcard VideoTrack?> {
    /**
     * Null is stored as is, clearing any track held before.
     */
    override suspend fun emit(value: @JvmWildcard VideoTrack?) {
        UiState.groupLocalVideo = value
    }
}
