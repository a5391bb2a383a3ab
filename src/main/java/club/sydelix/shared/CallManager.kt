package club.sydelix.shared

import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 1:1 audio and video calls over WebRTC. Offers, answers and ICE candidates travel over
 * [SignalingClient] as `CALL_*` messages; a call that is answered nowhere rings for [Rtc.RING_MS].
 */
object CallManager {
    private const val TAG = "CallManager"

    private val _outgoing = MutableStateFlow<CallPeer?>(null)
    /** Our call, ringing at the other side. */
    val outgoing: StateFlow<CallPeer?> = _outgoing
    private val _incoming = MutableStateFlow<CallPeer?>(null)
    /** A call ringing here. */
    val incoming: StateFlow<CallPeer?> = _incoming
    private val _active = MutableStateFlow<CallPeer?>(null)
    /** The answered call; [CallPeer.connected] once media flows. */
    val active: StateFlow<CallPeer?> = _active
    /** The call screen is shrunk; set false again when a call ends or a new one rings. */
    val minimized = MutableStateFlow(false)
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted
    private val _cameraOn = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = _cameraOn
    private val _remoteCameraOn = MutableStateFlow(false)
    val remoteCameraOn: StateFlow<Boolean> = _remoteCameraOn
    private val _remoteMuted = MutableStateFlow(false)
    val remoteMuted: StateFlow<Boolean> = _remoteMuted
    private val _onHold = MutableStateFlow(false)
    /** The other side has put us on hold. */
    val onHold: StateFlow<Boolean> = _onHold
    private val _remoteOnHold = MutableStateFlow(false)
    /** We have put the other side on hold. */
    val remoteOnHold: StateFlow<Boolean> = _remoteOnHold
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo
    private val _remoteVideo = MutableStateFlow<VideoTrack?>(null)
    val remoteVideo: StateFlow<VideoTrack?> = _remoteVideo

    private var listener: Job? = null
    private var ringTimer: Job? = null
    /** The ring or ringback that is playing. */
    private var tone: ((Boolean) -> Unit)? = null
    /** The call in any phase: outgoing, incoming or active. */
    private var peer: CallPeer? = null
    private var callId: String? = null
    private var offer: String? = null
    private val earlyIce = mutableListOf<JSONObject>()
    private var link: PeerLink? = null
    private var media: LocalMedia? = null
    private val mediaChanged: () -> Unit = { mediaChanged() }

    /** Listens for calls; [Engine.start] calls it. */
    @Synchronized
    fun start() {
        if (listener?.isActive == true) return
        listener = Rtc.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            SignalingClient.messages.collect { m -> if (m.optString("type").startsWith("CALL_")) runCatching { handle(m) }.onFailure { Log.w(TAG, "${m.optString("type")}: $it") } }
        }
    }

    /** Ends any call and stops listening. */
    @Synchronized
    fun stop() {
        listener?.cancel()
        listener = null
        Rtc.scope.launch {
            peer?.let { send(it.peerId, if (_active.value != null) "END" else if (_outgoing.value != null) "CANCEL" else "DECLINE") }
            hangUp()
        }
    }

    internal val busy: Boolean get() = peer != null

    /** Calls [peerId]; with [video] the camera starts too. Ignored while another call is on. */
    fun startCall(peerId: String, name: String, video: Boolean) {
        Rtc.scope.launch {
            if (busy || GroupCallManager.busy) return@launch Log.w(TAG, "already in a call")
            val p = CallPeer(peerId, name, video, false)
            val id = Rtc.newCallId()
            peer = p
            callId = id
            _outgoing.value = p
            Rtc.showCallScreens()
            playTone(CallSounds.ringback)
            Rtc.history(peerId, name, if (video) HistoryKind.VIDEO_OUT else HistoryKind.AUDIO_OUT)
            val l = connect(p, id)
            ringTimer = Rtc.scope.launch { delay(Rtc.RING_MS); if (_outgoing.value != null) cancelOutgoing() }
            l.offer(JSONObject().put("name", Identity.name()).put("video", video))
        }
    }

    /** Answers the ringing call. */
    fun accept() {
        Rtc.scope.launch {
            val p = _incoming.value ?: return@launch
            val sdp = offer ?: return@launch
            stopRinging()
            _incoming.value = null
            _active.value = p
            Rtc.history(p.peerId, p.name, if (p.video) HistoryKind.VIDEO_IN else HistoryKind.AUDIO_IN)
            val l = connect(p, callId!!)
            earlyIce.forEach { l.ice(it) }
            earlyIce.clear()
            l.answer(sdp)
        }
    }

    /** Turns the ringing call down. */
    fun decline() {
        Rtc.scope.launch {
            val p = _incoming.value ?: return@launch
            send(p.peerId, "DECLINE")
            Rtc.history(p.peerId, p.name, if (p.video) HistoryKind.VIDEO_IN else HistoryKind.AUDIO_IN)
            hangUp()
        }
    }

    /** Hangs up the answered call. */
    fun endActive() {
        Rtc.scope.launch {
            val p = _active.value ?: return@launch
            send(p.peerId, "END")
            hangUp()
        }
    }

    /** Stops calling out before the other side answers. */
    fun cancelOutgoing() {
        Rtc.scope.launch {
            val p = _outgoing.value ?: return@launch
            send(p.peerId, "CANCEL")
            hangUp()
        }
    }

    fun toggleMute() {
        Rtc.scope.launch { media?.let { it.setMuted(!it.muted) } }
    }

    /** Turns the camera on or off; with no camera it stays off and the log says why. */
    fun toggleCamera() {
        Rtc.scope.launch {
            val m = media ?: return@launch
            if (!m.setCamera(m.cameraTrack == null)) Log.w(TAG, "the camera could not be turned on")
        }
    }

    /** Captures from camera [name] from now on, in the call running now (1:1 or group) and the next ones. */
    fun switchCamera(name: String) {
        Identity.saveCameraName(name)
        Rtc.scope.launch {
            val m = Rtc.media ?: return@launch
            if (m.cameraTrack != null && m.setCamera(false) && !m.setCamera(true)) Log.w(TAG, "camera \"$name\" could not be turned on")
        }
    }

    /**
     * Turns the answered call into a group call with [people] added; an error text when that
     * cannot be done.
     */
    fun addParticipants(people: List<PeersApi.PeerProfile>): String? {
        val p = _active.value ?: return "There is no call to add people to"
        if (people.size > Rtc.SEATS - 2) return "This call is full (${Rtc.SEATS} people at most)"
        Rtc.scope.launch { GroupCallManager.escalate(p, people) }
        return null
    }

    /** Inbound RTP packets of the call so far. */
    internal suspend fun packetsReceived(): Long = link?.packetsReceived() ?: 0L

    private fun send(to: String, kind: String, body: JSONObject = JSONObject()) =
        SignalingClient.send(to, body.put("type", "CALL_$kind").put("call_id", callId))

    private fun connect(p: CallPeer, id: String): PeerLink {
        val m = Rtc.acquireMedia().also { media = it }
        m.listeners += mediaChanged
        if (p.video && !m.setCamera(true)) Log.w(TAG, "no camera: the video call goes on without it")
        val l = PeerLink(p.peerId, "CALL", id, m, ::linkState) { _, track -> _remoteVideo.value = track }
        link = l
        mediaChanged()
        return l
    }

    private fun mediaChanged() {
        val m = media ?: return
        link?.updateVideo()
        _muted.value = m.muted
        _cameraOn.value = m.cameraTrack != null
        _localVideo.value = m.cameraTrack
        peer?.let { send(it.peerId, "STATE", JSONObject().put("muted", m.muted).put("camera", m.cameraTrack != null)) }
    }

    private fun linkState(l: PeerLink, state: RTCPeerConnectionState) {
        if (l !== link) return
        when (state) {
            RTCPeerConnectionState.CONNECTED -> _active.value?.let { _active.value = it.copy(connected = true) }
            RTCPeerConnectionState.FAILED -> {
                Log.w(TAG, "the call to ${l.peerId} failed")
                send(l.peerId, "END")
                hangUp()
            }
            else -> Unit
        }
        GroupCallManager.externalConnected(l.peerId, _active.value?.connected == true)
    }

    private suspend fun handle(m: JSONObject) {
        val from = m.optString("from")
        val type = m.getString("type").removePrefix("CALL_")
        if (type == "OFFER") return offered(from, m)
        // Everything else belongs to the current call.
        if (m.optString("call_id") != callId || from != peer?.peerId) return
        when (type) {
            "ANSWER" -> {
                val p = _outgoing.value ?: return
                stopRinging()
                _outgoing.value = null
                _active.value = p
                link?.answered(m.getString("sdp"))
            }
            "ICE" -> link?.ice(m) ?: earlyIce.add(m)
            "STATE" -> {
                _remoteMuted.value = m.optBoolean("muted")
                _remoteCameraOn.value = m.optBoolean("camera")
            }
            "DECLINE", "END" -> hangUp()
            "CANCEL" -> {
                val p = _incoming.value ?: return
                Rtc.history(p.peerId, p.name, if (p.video) HistoryKind.MISSED_VIDEO else HistoryKind.MISSED_AUDIO)
                hangUp()
            }
        }
    }

    private fun offered(from: String, m: JSONObject) {
        if (busy || GroupCallManager.busy) {
            SignalingClient.send(from, JSONObject().put("type", "CALL_DECLINE").put("call_id", m.optString("call_id")).put("busy", true))
            return
        }
        val p = CallPeer(from, m.optString("name"), m.optBoolean("video"), false)
        peer = p
        callId = m.getString("call_id")
        offer = m.getString("sdp")
        _incoming.value = p
        Rtc.showCallScreens()
        playTone(CallSounds.ring)
        // The caller gives up after RING_MS; this side too, should its word never come.
        ringTimer = Rtc.scope.launch {
            delay(Rtc.RING_MS + 5_000)
            if (_incoming.value != null) {
                Rtc.history(p.peerId, p.name, if (p.video) HistoryKind.MISSED_VIDEO else HistoryKind.MISSED_AUDIO)
                hangUp()
            }
        }
    }

    private fun playTone(t: ((Boolean) -> Unit)?) {
        tone = t
        t?.invoke(true)
    }

    private fun stopRinging() {
        ringTimer?.cancel()
        ringTimer = null
        tone?.invoke(false)
        tone = null
    }

    /** Ends the call in any phase; the peer has been told already. */
    private fun hangUp() {
        val p = peer ?: return
        stopRinging()
        _remoteVideo.value = null
        _localVideo.value = null
        link?.close()
        link = null
        media?.let {
            it.listeners -= mediaChanged
            Rtc.releaseMedia(it)
        }
        media = null
        peer = null
        callId = null
        offer = null
        earlyIce.clear()
        _outgoing.value = null
        _incoming.value = null
        _active.value = null
        _muted.value = false
        _cameraOn.value = false
        _remoteMuted.value = false
        _remoteCameraOn.value = false
        _onHold.value = false
        _remoteOnHold.value = false
        Rtc.showCallScreens()
        GroupCallManager.externalGone(p.peerId)
    }
}
