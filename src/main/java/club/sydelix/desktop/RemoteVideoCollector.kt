package club.sydelix.desktop

import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.flow.FlowCollector

internal object RemoteVideoCollector : FlowCollector<VideoTrack?> {
    /**
     * A null emission is stored too, replacing the previous remote track.
     */
    override suspend fun emit(value: VideoTrack?) {
        UiState.remoteVideo = value
    }
}
