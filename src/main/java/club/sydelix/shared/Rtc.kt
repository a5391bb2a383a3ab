package club.sydelix.shared

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpSender
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCStatsType
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * What 1:1 and group calls share: one thread for all call state, the WebRTC factory (kept for the
 * life of the process), the local microphone and camera, and one peer connection per remote peer.
 */
internal object Rtc {
    private const val TAG = "Rtc"
    /** A call that nobody answers stops ringing after this long. */
    const val RING_MS = 45_000L
    /** A call holds at most this many people, the caller included. */
    const val SEATS = 4

    /** Both managers change call state on this one thread only. */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    val factory: PeerConnectionFactory by lazy { PeerConnectionFactory(audioModule()) }

    /** The sound card when there is one, else a headless module (silence in, nothing out). */
    private fun audioModule(): AudioDeviceModuleBase = try {
        AudioDeviceModule().also {
            if (it.recordingDevices.isEmpty() || it.playoutDevices.isEmpty()) {
                it.dispose()
                error("no microphone or speaker")
            }
        }
    } catch (e: Throwable) {
        Log.i(TAG, "no audio device (${e.message}): calls use headless audio")
        HeadlessAudioDeviceModule()
    }

    /** The microphone and camera of the calls running now. */
    var media: LocalMedia? = null
        private set

    /** The local microphone and camera; 1:1 and group calls running at once share them. */
    fun acquireMedia(): LocalMedia = (media ?: LocalMedia().also { media = it }).apply { users++ }

    fun releaseMedia(m: LocalMedia) {
        if (--m.users > 0) return
        if (media === m) media = null
        m.dispose()
    }

    fun newCallId(): String = UUID.randomUUID().toString()

    /** The call screens come back when a call ends or a new one rings. */
    fun showCallScreens() {
        CallManager.minimized.value = false
        GroupCallManager.minimized.value = false
    }

    fun history(peerId: String, name: String, kind: HistoryKind, groupId: Int? = null) =
        HistoryStore.add(HistoryEvent(UUID.randomUUID().toString(), peerId, name, kind, System.currentTimeMillis(), groupId))
}

/** The microphone track and the camera; the camera's place is held by a blank track while it is off. */
internal class LocalMedia {
    var users = 0
    val audio: AudioTrack = Rtc.factory.createAudioTrack("audio", Rtc.factory.createAudioSource(AudioOptions()))
    private val blankSource = CustomVideoSource()
    private val blank: VideoTrack = Rtc.factory.createVideoTrack("blank", blankSource)
    private var camera: Cameras.Opened? = null
    /** The camera's track while it is on. */
    var cameraTrack: VideoTrack? = null
        private set
    val muted: Boolean get() = !audio.isEnabled
    /** Called on [Rtc.scope] after a change of [muted] or the camera. */
    val listeners = mutableListOf<() -> Unit>()

    /** What the video senders send: the camera, or nothing. */
    val video: VideoTrack get() = cameraTrack ?: blank

    fun setMuted(on: Boolean) {
        audio.isEnabled = !on
        listeners.toList().forEach { it() }
    }

    /** Turns the camera on or off; false when it cannot be opened. */
    fun setCamera(on: Boolean): Boolean {
        if (on == (cameraTrack != null)) return true
        if (on) {
            val opened = Cameras.open(Identity.cameraName().ifEmpty { null }, 1280, 720) ?: return false
            camera = opened
            cameraTrack = Rtc.factory.createVideoTrack("camera", opened.source)
        } else {
            val track = cameraTrack
            cameraTrack = null
            listeners.toList().forEach { it() }
            closeCamera(track)
            return true
        }
        listeners.toList().forEach { it() }
        return true
    }

    private fun closeCamera(track: VideoTrack?) {
        runCatching { track?.dispose() }
        camera?.let { c -> runCatching { c.source.stop() }; runCatching { c.source.dispose() } }
        camera = null
    }

    /** After every peer connection that sent these tracks is closed. */
    fun dispose() {
        val track = cameraTrack
        cameraTrack = null
        closeCamera(track)
        runCatching { blank.dispose() }
        runCatching { blankSource.dispose() }
        runCatching { audio.dispose() }
    }
}

/**
 * One peer connection to [peerId] and its signalling: messages `<prefix>_OFFER`, `_ANSWER` and
 * `_ICE`, each carrying [callId]. Events arrive on [Rtc.scope].
 */
internal class PeerLink(
    val peerId: String,
    private val prefix: String,
    private val callId: String,
    private val media: LocalMedia,
    private val onState: (PeerLink, RTCPeerConnectionState) -> Unit,
    private val onRemoteVideo: (PeerLink, VideoTrack) -> Unit,
) {
    private val early = mutableListOf<RTCIceCandidate>()
    private var remoteSet = false
    private val pc: RTCPeerConnection = Rtc.factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
        override fun onIceCandidate(c: RTCIceCandidate) {
            send("ICE", JSONObject().put("sdp_mid", c.sdpMid).put("sdp_mline_index", c.sdpMLineIndex).put("candidate", c.sdp))
        }

        override fun onConnectionChange(state: RTCPeerConnectionState) {
            Rtc.scope.launch { this@PeerLink.state = state; onState(this@PeerLink, state) }
        }

        override fun onTrack(transceiver: RTCRtpTransceiver) {
            val track = transceiver.receiver.track
            if (track is VideoTrack) Rtc.scope.launch { onRemoteVideo(this@PeerLink, track) }
        }
    })
    private val videoSender: RTCRtpSender

    init {
        pc.addTrack(media.audio, listOf("local"))
        videoSender = pc.addTrack(media.video, listOf("local"))
    }

    var state = RTCPeerConnectionState.NEW
        private set

    fun send(kind: String, body: JSONObject = JSONObject()) =
        SignalingClient.send(peerId, body.put("type", "${prefix}_$kind").put("call_id", callId))

    /** Sends an offer, with [extra] fields for the callee. */
    suspend fun offer(extra: JSONObject = JSONObject()) {
        val sdp = describe { o -> pc.createOffer(RTCOfferOptions(), o) }
        settle { o -> pc.setLocalDescription(sdp, o) }
        send("OFFER", extra.put("sdp", sdp.sdp))
    }

    /** Answers the offer [sdp]. */
    suspend fun answer(sdp: String) {
        remote(RTCSessionDescription(RTCSdpType.OFFER, sdp))
        val answer = describe { o -> pc.createAnswer(RTCAnswerOptions(), o) }
        settle { o -> pc.setLocalDescription(answer, o) }
        send("ANSWER", JSONObject().put("sdp", answer.sdp))
    }

    suspend fun answered(sdp: String) = remote(RTCSessionDescription(RTCSdpType.ANSWER, sdp))

    fun ice(m: JSONObject) {
        val c = RTCIceCandidate(m.optString("sdp_mid"), m.optInt("sdp_mline_index"), m.optString("candidate"))
        if (remoteSet) pc.addIceCandidate(c) else early += c
    }

    /** Sends what [media] now shows: the camera or the blank track. */
    fun updateVideo() = videoSender.replaceTrack(media.video)

    /** Inbound RTP packets so far, over all tracks. */
    suspend fun packetsReceived(): Long = suspendCancellableCoroutine { k ->
        pc.getStats { report ->
            k.resume(report.stats.values.filter { it.type == RTCStatsType.INBOUND_RTP }
                .sumOf { (it.attributes["packetsReceived"] as? Number)?.toLong() ?: 0L })
        }
    }

    /** Stops sending, then closes the connection; the local tracks stay for their owner to dispose. */
    fun close() {
        runCatching { pc.senders.forEach { pc.removeTrack(it) } }
        runCatching { pc.close() }
    }

    private suspend fun remote(sdp: RTCSessionDescription) {
        settle { o -> pc.setRemoteDescription(sdp, o) }
        remoteSet = true
        early.forEach { pc.addIceCandidate(it) }
        early.clear()
    }

    private suspend fun describe(start: (CreateSessionDescriptionObserver) -> Unit): RTCSessionDescription =
        suspendCancellableCoroutine { k ->
            start(object : CreateSessionDescriptionObserver {
                override fun onSuccess(d: RTCSessionDescription) = k.resume(d)
                override fun onFailure(error: String) = k.resumeWithException(IllegalStateException(error))
            })
        }

    private suspend fun settle(start: (SetSessionDescriptionObserver) -> Unit): Unit =
        suspendCancellableCoroutine { k ->
            start(object : SetSessionDescriptionObserver {
                override fun onSuccess() = k.resume(Unit)
                override fun onFailure(error: String) = k.resumeWithException(IllegalStateException(error))
            })
        }
}
