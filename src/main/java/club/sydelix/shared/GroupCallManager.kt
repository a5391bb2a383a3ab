/*
 * Runs group calls over signaling messages whose type starts with GROUP_CALL_, holding the call
 * state in the fields and publishing it through the StateFlows that the call screens read. The
 * state is shared between the listener started by start() and the public actions, and every public
 * action launches its work on Rtc.scope. open() has to run before any link() or send() for a call,
 * because it sets callId and media. leave() tears all of that down, and gone() and linkState()
 * lead back into it when the call empties or a connection fails.
 */
package club.sydelix.shared

import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Group calls: one peer connection to each other participant (a mesh of at most [Rtc.SEATS]
 * people). The caller rings the members (`GROUP_CALL_RING`); who accepts asks the caller to
 * join and gets the people already in the call, then offers a connection to each of them. The
 * caller may add people later, also to a 1:1 call, which turns it into an ad hoc group call
 * ([GroupCallSession.externalPeer]: that peer stays on the 1:1 connection).
 */
object GroupCallManager {
    private const val TAG = "GroupCallManager"

    /**
     * Non-null from open() until leave(); together with _incoming it makes up busy.
     */
    private val _session = MutableStateFlow<GroupCallSession?>(null)
    val session: StateFlow<GroupCallSession?> = _session
    /**
     * The call that is ringing here and waiting for accept or decline; its id is kept apart in
     * incomingId.
     */
    private val _incoming = MutableStateFlow<IncomingGroupCall?>(null)
    val incoming: StateFlow<IncomingGroupCall?> = _incoming
    /** The call screen is shrunk; set false again when a call ends or a new one rings. */
    val minimized = MutableStateFlow(false)
    private val _participants = MutableStateFlow<List<String>>(emptyList())
    /** The other people in the call, in the order they came. */
    val participants: StateFlow<List<String>> = _participants
    /**
     * Holds peers whose PeerLink reports CONNECTED, plus the external 1:1 peer while
     * externalConnected says its connection is up.
     */
    private val _connectedIds = MutableStateFlow<Set<String>>(emptySet())
    val connectedIds: StateFlow<Set<String>> = _connectedIds
    /**
     * Keyed by peer id; the track callback in link() fills it and gone() removes the entry.
     */
    private val _remoteVideos = MutableStateFlow<Map<String, VideoTrack>>(emptyMap())
    val remoteVideos: StateFlow<Map<String, VideoTrack>> = _remoteVideos
    private val _localVideo = MutableStateFlow<VideoTrack?>(null)
    val localVideo: StateFlow<VideoTrack?> = _localVideo
    /**
     * open() resets this to just my own name; noteMember() adds the others. The JOIN handler reads
     * it to put names in the ROSTER.
     */
    private val _memberNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val memberNames: StateFlow<Map<String, String>> = _memberNames
    /**
     * Only filled when a ring had a profile image, so many members have no entry.
     */
    private val _memberImages = MutableStateFlow<Map<String, String>>(emptyMap())
    val memberImages: StateFlow<Map<String, String>> = _memberImages
    private val _muted = MutableStateFlow(false)
    val muted: StateFlow<Boolean> = _muted
    private val _cameraOn = MutableStateFlow(false)
    val cameraOn: StateFlow<Boolean> = _cameraOn
    /**
     * Filled from STATE messages; isCameraOn treats a missing entry as off.
     */
    private val _remoteCameras = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val remoteCameras: StateFlow<Map<String, Boolean>> = _remoteCameras
    private val _remoteMuted = MutableStateFlow<Set<String>>(emptySet())
    val remoteMuted: StateFlow<Set<String>> = _remoteMuted

    /**
     * The collector of signaling messages; start() does nothing while it is active.
     */
    private var listener: Job? = null
    /**
     * Holds the caller's ringback timeout or the callee's ring timeout, never both, since a
     * session and a ringing call exclude each other; stopRinging() cancels it.
     */
    private var ringTimer: Job? = null
    /** The ring or ringback that is playing. */
    private var tone: ((Boolean) -> Unit)? = null
    /**
     * The default call_id on outgoing messages. handle() passes a message to inCall() only when
     * its call_id equals this.
     */
    private var callId: String? = null
    /** The ringing call's id, and whether it is ad hoc. */
    private var incomingId: String? = null
    /**
     * Decides whether a missed ring is recorded under the caller's id or under the group's key.
     */
    private var incomingAdhoc = false
    /** Who was rung and has not joined (the caller only). */
    private val rung = mutableSetOf<String>()
    /**
     * One PeerLink per other participant. The external 1:1 peer of an ad hoc call never gets one
     * here.
     */
    private val links = mutableMapOf<String, PeerLink>()
    private var media: LocalMedia? = null
    /**
     * Kept as a single instance so that leave() removes from media.listeners exactly the listener
     * that open() added.
     */
    private val mediaChanged: () -> Unit = { mediaChanged() }

    /** Listens for group calls; [Engine.start] calls it. */
    @Synchronized
    fun start() {
        if (listener?.isActive == true) return
        // UNDISPATCHED makes the collector run at once in the calling thread until its first
        // suspension, instead of waiting for a dispatcher thread.
        listener = Rtc.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // runCatching keeps one bad message, for example one missing a field that getString
            // needs, from ending the collector; the error is only logged.
            SignalingClient.messages.collect { m -> if (m.optString("type").startsWith("GROUP_CALL_")) runCatching { handle(m) }.onFailure { Log.w(TAG, "${m.optString("type")}: $it") } }
        }
    }

    /** Leaves any call and stops listening. */
    @Synchronized
    fun stop() {
        listener?.cancel()
        listener = null
        Rtc.scope.launch {
            // A ringing call is declined with its own incomingId, because callId belongs to the
            // session, if there is one.
            _incoming.value?.let { send(it.callerId, "DECLINE", id = incomingId) }
            stopRinging()
            _incoming.value = null
            incomingId = null
            leave()
        }
    }

    internal val busy: Boolean get() = _session.value != null || _incoming.value != null

    /** Calls the members of group [groupId]. Ignored while another call is on. */
    fun start(groupId: Int, name: String, video: Boolean) {
        Rtc.scope.launch {
            // Refuses while this manager or CallManager has a call or a ring; the caller only gets
            // a log line.
            if (busy || CallManager.busy) return@launch Log.w(TAG, "already in a call")
            // The session and ringback start before the member list arrives. If the lookup fails,
            // nobody is rung, and the ring timer in open() ends the call after Rtc.RING_MS.
            open(GroupCallSession(groupId, name, true, video), Rtc.newCallId())
            val me = PeersClubSystems.myIdFor(null)
            val members = PeersApi.getGroupMembers(me, groupId).getOrElse {
                Log.w(TAG, "no members of group $groupId: ${it.message}")
                emptyList()
            }.filter { it.uuid != me }
            ring(members)
        }
    }

    /** Rings [people] too (not those in [exclude]); an error text when that cannot be done. */
    fun addParticipants(people: List<PeersApi.PeerProfile>, exclude: Set<String>): String? {
        if (!mayAddParticipants()) return "Only the caller can add people to this call"
        // Drops excluded people and those already in the call; for example, participants [a],
        // people [a, b, c] and exclude {c} leave only [b].
        val add = people.filter { it.uuid !in exclude && it.uuid !in _participants.value }
        // Only joined participants count against the seats. People who were rung but have not
        // joined yet are checked again when their JOIN arrives.
        if (add.size > seatsLeft()) return "This call is full (${Rtc.SEATS} people at most)"
        Rtc.scope.launch { ring(add) }
        return null
    }

    fun accept() {
        Rtc.scope.launch {
            val inc = _incoming.value ?: return@launch
            val id = incomingId ?: return@launch
            stopRinging()
            _incoming.value = null
            // _incoming is cleared before open() sets the session, so busy stays true throughout.
            // The caller answers the JOIN with a ROSTER or a FULL.
            open(GroupCallSession(inc.groupId, inc.groupName, false, inc.video, adhoc = incomingAdhoc), id)
            noteMember(inc.callerId, inc.callerName, null)
            send(inc.callerId, "JOIN", JSONObject().put("name", Identity.name()))
        }
    }

    fun decline() {
        Rtc.scope.launch {
            val inc = _incoming.value ?: return@launch
            send(inc.callerId, "DECLINE", id = incomingId)
            stopRinging()
            _incoming.value = null
            incomingId = null
        }
    }

    /** Leaves the call; an escalated 1:1 call ends with it. */
    fun leaveCall() {
        Rtc.scope.launch {
            // The external peer is read before leave() clears the session. The 1:1 call ends only
            // if it is still with that peer.
            val ext = _session.value?.externalPeer
            leave()
            if (ext != null && CallManager.active.value?.peerId == ext) CallManager.endActive()
        }
    }

    fun toggleMute() {
        Rtc.scope.launch { media?.let { it.setMuted(!it.muted) } }
    }

    /** Turns the camera on or off; with no camera it stays off and the log says why. */
    fun toggleCamera() {
        Rtc.scope.launch {
            val m = media ?: return@launch
            // Passing cameraTrack == null asks for on when the camera is off and for off when it
            // is on; a false result means it could not be turned on.
            if (!m.setCamera(m.cameraTrack == null)) Log.w(TAG, "the camera could not be turned on")
        }
    }

    /** The one other person, when there is just one. */
    fun soloPeerId(): String? = _participants.value.singleOrNull()

    /** Only the caller adds people. */
    fun mayAddParticipants(): Boolean = _session.value?.isInitiator == true

    /**
     * Rtc.SEATS minus one for me minus the participants, floored at 0; were SEATS 4 with two
     * participants, one seat would be left.
     */
    fun seatsLeft(): Int = (Rtc.SEATS - 1 - _participants.value.size).coerceAtLeast(0)

    fun isCameraOn(peerId: String, remoteCameras: Map<String, Boolean>): Boolean = remoteCameras[peerId] == true

    /** Inbound RTP packets from [peerId] so far. */
    internal suspend fun packetsReceived(peerId: String): Long = links[peerId]?.packetsReceived() ?: 0L

    /** Turns the 1:1 call with [call] into an ad hoc group call and rings [people]. */
    internal fun escalate(call: CallPeer, people: List<PeersApi.PeerProfile>) {
        // Ignored when a group session already exists, so a second escalation never replaces a
        // running call.
        if (_session.value != null) return
        // The session name lists the 1:1 peer first and then the invitees, for example "Ann, Bo,
        // Cy".
        val name = (listOf(call.name) + people.map { it.name }).joinToString(", ")
        // Group id 0 and externalPeer mark the call as ad hoc. Because externalPeer is set, open()
        // plays no ringback and starts no timeout.
        open(GroupCallSession(0, name, true, call.video, adhoc = true, externalPeer = call.peerId), Rtc.newCallId())
        noteMember(call.peerId, call.name, null)
        // The 1:1 peer becomes a participant with no PeerLink. It still appears in the ROSTER, so
        // newcomers offer it a group connection of its own.
        joined(call.peerId)
        externalConnected(call.peerId, call.connected)
        // The peer answers ESCALATE by opening its own ad hoc session under the same call id.
        send(call.peerId, "ESCALATE", JSONObject().put("name", name).put("video", call.video))
        ring(people)
    }

    /** The 1:1 connection to [peerId] came up or went down. */
    internal fun externalConnected(peerId: String, connected: Boolean) {
        if (_session.value?.externalPeer != peerId) return
        // Acts only for the session's external peer; reports about other 1:1 calls are dropped.
        _connectedIds.value = if (connected) _connectedIds.value + peerId else _connectedIds.value - peerId
    }

    /** The 1:1 call with [peerId] ended. */
    internal fun externalGone(peerId: String) {
        if (_session.value?.externalPeer == peerId) gone(peerId)
    }

    /**
     * The body object passed in is changed in place; the type gets the GROUP_CALL_ prefix and
     * call_id defaults to the current call.
     */
    private fun send(to: String, kind: String, body: JSONObject = JSONObject(), id: String? = callId) =
        SignalingClient.send(to, body.put("type", "GROUP_CALL_$kind").put("call_id", id))

    private fun open(s: GroupCallSession, id: String) {
        // callId and media are set here first because send() and link() depend on them.
        callId = id
        _session.value = s
        Rtc.showCallScreens()
        val m = Rtc.acquireMedia().also { media = it }
        m.listeners += mediaChanged
        // A video call whose camera will not start goes on as audio only.
        if (s.video && !m.setCamera(true)) Log.w(TAG, "no camera: the video call goes on without it")
        // Called once by hand so the flows reflect the new media before any listener fires.
        mediaChanged()
        _memberNames.value = mapOf(PeersClubSystems.myIdFor(s.systemId) to Identity.name())
        // Only the caller of a real group call hears ringback and has a timeout. Callees and
        // escalations have neither.
        if (s.isInitiator && s.externalPeer == null) {
            playTone(CallSounds.ringback)
            // The first joined() cancels this timer through stopRinging(). If nobody has joined
            // after Rtc.RING_MS, leave() sends CANCEL to everyone still rung.
            ringTimer = Rtc.scope.launch { delay(Rtc.RING_MS); if (_participants.value.isEmpty()) leave() }
        }
    }

    private fun ring(people: List<PeersApi.PeerProfile>) {
        val s = _session.value ?: return
        for (p in people) {
            noteMember(p.uuid, p.name, p.imageBase64)
            // rung is used by leave() to send CANCEL and by DECLINE to tell when nobody is left to
            // wait for.
            rung += p.uuid
            send(
                p.uuid, "RING",
                JSONObject().put("group_id", s.groupId).put("group_name", s.name).put("video", s.video)
                    .put("adhoc", s.adhoc).put("caller_name", Identity.name()),
            )
        }
    }

    private fun noteMember(id: String, name: String, image: String?) {
        // A null image keeps any image noted before rather than erasing it.
        _memberNames.value += id to name
        if (image != null) _memberImages.value += id to image
    }

    private fun joined(id: String) {
        rung -= id
        // Adding only when absent keeps each id once, in arrival order; the first join also stops
        // the ringback.
        if (id !in _participants.value) _participants.value += id
        stopRinging()
    }

    private fun link(id: String): PeerLink =
        PeerLink(id, "GROUP_CALL", callId!!, media!!, ::linkState) { l, track -> _remoteVideos.value += l.peerId to track }
            .also { links[id] = it; joined(id) }

    private fun mediaChanged() {
        val m = media ?: return
        // Each link refreshes its outgoing video, and every linked peer gets a STATE. The external
        // 1:1 peer is not in links and gets none from here.
        links.values.forEach { it.updateVideo() }
        _muted.value = m.muted
        _cameraOn.value = m.cameraTrack != null
        _localVideo.value = m.cameraTrack
        links.keys.forEach { sendState(it) }
    }

    private fun sendState(to: String) {
        val m = media ?: return
        send(to, "STATE", JSONObject().put("muted", m.muted).put("camera", m.cameraTrack != null))
    }

    private fun linkState(l: PeerLink, state: RTCPeerConnectionState) {
        // Callbacks from a link that was closed or replaced are dropped by comparing the instance
        // itself.
        if (links[l.peerId] !== l) return
        when (state) {
            // FAILED counts as leaving; every other state other than CONNECTED only removes the
            // peer from the connected set.
            RTCPeerConnectionState.CONNECTED -> _connectedIds.value += l.peerId
            RTCPeerConnectionState.FAILED -> gone(l.peerId)
            else -> _connectedIds.value -= l.peerId
        }
    }

    private suspend fun handle(m: JSONObject) {
        val from = m.optString("from")
        val id = m.optString("call_id")
        when (m.getString("type").removePrefix("GROUP_CALL_")) {
            "RING" -> rang(from, id, m)
            "ESCALATE" -> {
                val call = CallManager.active.value
                // Accepted only with no group session and an active 1:1 call with the sender;
                // otherwise the message is dropped.
                if (_session.value != null || call?.peerId != from) return
                open(GroupCallSession(0, m.optString("name"), false, m.optBoolean("video"), adhoc = true, externalPeer = from), id)
                noteMember(from, call.name, null)
                joined(from)
                externalConnected(from, call.connected)
            }
            "CANCEL" -> if (id == incomingId) _incoming.value?.let { inc ->
                if (incomingAdhoc) Rtc.history(inc.callerId, inc.callerName, HistoryKind.MISSED_GROUP)
                else Rtc.history(ChatManager.groupKey(inc.groupId, null), inc.groupName, HistoryKind.MISSED_GROUP, inc.groupId)
                stopRinging()
                _incoming.value = null
                incomingId = null
            }
            else -> if (id == callId) inCall(from, m)
        }
    }

    private fun rang(from: String, id: String, m: JSONObject) {
        // When busy, only a DECLINE marked busy goes back, under the ringing call's id; no state
        // changes.
        if (busy || CallManager.busy) return send(from, "DECLINE", JSONObject().put("busy", true), id)
        incomingId = id
        incomingAdhoc = m.optBoolean("adhoc")
        _incoming.value = IncomingGroupCall(m.optInt("group_id"), m.optString("group_name"), from, m.optString("caller_name"), m.optBoolean("video"))
        Rtc.showCallScreens()
        playTone(CallSounds.ring)
        ringTimer = Rtc.scope.launch {
            // Waits 5 seconds longer than the caller's own timeout. The check below skips the
            // give-up if the ring has already been cleared.
            delay(Rtc.RING_MS + 5_000)
            if (incomingId != id) return@launch
            // Given up: for the caller this ring ends as a decline does.
            send(from, "DECLINE", id = id)
            // The CANCEL path records the missed call and clears the ring. stopRinging() cancels
            // this very job, but the cancel only takes effect at a suspension, so the plain
            // assignments after it still run.
            handle(JSONObject().put("type", "GROUP_CALL_CANCEL").put("call_id", id).put("from", from))
        }
    }

    /** A message about the call we are in. */
    private suspend fun inCall(from: String, m: JSONObject) {
        val s = _session.value ?: return
        when (m.getString("type").removePrefix("GROUP_CALL_")) {
            "JOIN" -> {
                if (!s.isInitiator) return
                // A repeated JOIN from a participant is let in even when the call is full; anyone
                // else gets FULL once no seat is left, and the joiner leaves on FULL.
                if (from !in _participants.value && seatsLeft() <= 0) return send(from, "FULL")
                // The roster is built before the joiner is added, so it lists everyone else with
                // the names known so far.
                val roster = JSONArray(_participants.value.filter { it != from }.map { JSONObject().put("id", it).put("name", _memberNames.value[it].orEmpty()) })
                noteMember(from, m.optString("name"), _memberImages.value[from])
                joined(from)
                send(from, "ROSTER", JSONObject().put("members", roster))
            }
            "ROSTER" -> {
                val members = m.getJSONArray("members")
                val ids = listOf(from) + (0 until members.length()).map { i ->
                    members.getJSONObject(i).let { noteMember(it.getString("id"), it.optString("name"), null); it.getString("id") }
                }
                // Only the newcomer makes offers, and members who are already in answer in OFFER
                // below, so both sides of a pair never offer to each other.
                for (peer in ids.filter { it !in links }) {
                    link(peer).offer()
                    sendState(peer)
                }
            }
            "OFFER" -> {
                // A second OFFER from a peer that is already linked is ignored.
                if (from in links) return
                link(from).answer(m.getString("sdp"))
                sendState(from)
            }
            "ANSWER" -> links[from]?.answered(m.getString("sdp"))
            "ICE" -> links[from]?.ice(m)
            "STATE" -> {
                _remoteMuted.value = if (m.optBoolean("muted")) _remoteMuted.value + from else _remoteMuted.value - from
                _remoteCameras.value += from to m.optBoolean("camera")
            }
            "DECLINE" -> {
                // Only the caller tracks rung. The call ends when nobody has joined and nobody
                // rung is still outstanding.
                rung -= from
                if (_participants.value.isEmpty() && rung.isEmpty()) leave()
            }
            "LEAVE" -> gone(from)
            "FULL" -> leave()
        }
    }

    /** [id] left the call; a call with nobody left in it ends. */
    private fun gone(id: String) {
        _remoteVideos.value -= id
        links.remove(id)?.close()
        _participants.value -= id
        _connectedIds.value -= id
        _remoteCameras.value -= id
        _remoteMuted.value -= id
        // A callee leaves as soon as it is alone. The caller stays while people it rang have not
        // answered.
        if (_participants.value.isEmpty() && (_session.value?.isInitiator != true || rung.isEmpty())) leave()
    }

    private fun playTone(t: ((Boolean) -> Unit)?) {
        tone = t
        // A null tone only clears the field, so stopRinging() has nothing to stop.
        t?.invoke(true)
    }

    private fun stopRinging() {
        // Safe to call when nothing rings: every step tolerates nulls.
        ringTimer?.cancel()
        ringTimer = null
        tone?.invoke(false)
        tone = null
    }

    /** Tells the others and ends this side of the call. */
    private fun leave() {
        // Does nothing without a session, which is why stop() clears a ringing call before calling
        // this.
        _session.value ?: return
        stopRinging()
        // Unanswered people get CANCEL and linked peers get LEAVE, both under the callId that is
        // cleared further down.
        for (id in rung) send(id, "CANCEL")
        for (id in links.keys) send(id, "LEAVE")
        _remoteVideos.value = emptyMap()
        _localVideo.value = null
        links.values.forEach { it.close() }
        links.clear()
        media?.let {
            // The listener comes off before the media is released, so releasing it cannot call
            // mediaChanged() on a closing call.
            it.listeners -= mediaChanged
            Rtc.releaseMedia(it)
        }
        media = null
        rung.clear()
        callId = null
        _session.value = null
        _participants.value = emptyList()
        _connectedIds.value = emptySet()
        _memberNames.value = emptyMap()
        _memberImages.value = emptyMap()
        _muted.value = false
        _cameraOn.value = false
        _remoteCameras.value = emptyMap()
        _remoteMuted.value = emptySet()
        Rtc.showCallScreens()
    }
}
