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
