package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Friends on the default system: the list, who of them is online, and friend requests. */
object FriendManager {
    private const val TAG = "FriendManager"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /** Server calls and incoming messages, handled one after another in the order they came. */
    private val calls = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        scope.launch { for (c in calls) c() }
    }

    private val _friends = MutableStateFlow<List<PeersApi.PeerProfile>>(emptyList())
    val friends: StateFlow<List<PeersApi.PeerProfile>> = _friends
    private val _onlineIds = MutableStateFlow<Set<String>>(emptySet())
    val onlineIds: StateFlow<Set<String>> = _onlineIds
    private val _loadedOnce = MutableStateFlow(false)
    /** True once the list has come from the server. */
    val loadedOnce: StateFlow<Boolean> = _loadedOnce
    private val _incomingChatRequests = MutableStateFlow<Map<String, String>>(emptyMap())
    /** Friend requests waiting for an answer: peer id -> name. */
    val incomingChatRequests: StateFlow<Map<String, String>> = _incomingChatRequests

    private fun me() = PeersClubSystems.myIdFor(null)
    /** With "Open to new Peers" off, friend requests don't reach the user. */
    private fun openToNew() = PeersClubSystems.default().openToNew
    private fun peerBody(peerId: String) = JSONObject().put("uuid", me()).put("peer", peerId)

    /** Follows the server's friend messages and loads the list; called by [Engine.start]. */
    @Synchronized
    internal fun start() {
        job?.cancel()
        // Messages take their turn with the loads, so a list fetched earlier never overwrites what
        // they tell; the first load comes once listening has begun, so nothing falls in between.
        job = scope.launch {
            SignalingClient.messages.onSubscription { calls.trySend { load() } }.collect { m -> calls.trySend { onMessage(m) } }
        }
    }

    @Synchronized
    internal fun stop() {
        job?.cancel()
        job = null
        _friends.value = emptyList()
        _onlineIds.value = emptySet()
        requests(emptyMap()) // their cards go too; another system's list brings its own
        _loadedOnce.value = false
    }

    private suspend fun onMessage(m: JSONObject) {
        val from = m.optString("from")
        when (m.optString("type")) {
            "FRIEND_REQUEST" -> if (openToNew()) requests(_incomingChatRequests.value + (from to m.optString("name")))
            "FRIEND_ACCEPTED", "FRIEND_REMOVED", "PROFILE_UPDATED" -> load()
            "PRESENCE" -> _onlineIds.update { if (m.optBoolean("online")) it + from else it - from }
        }
    }

    /** The requests waiting for an answer, each shown as a card in the chat with its sender. */
    private fun requests(now: Map<String, String>) {
        val before = _incomingChatRequests.value
        (now.keys - before.keys).forEach { ChatManager.requestCard(it, now.getValue(it), show = true) }
        (before.keys - now.keys).forEach { ChatManager.requestCard(it, before.getValue(it), show = false) }
        _incomingChatRequests.value = now
    }

    private suspend fun load() {
        PeersApi.call("friends", JSONObject().put("uuid", me())).onSuccess { r ->
            val list = r.getJSONArray("friends")
            val online = HashSet<String>()
            _friends.value = (0 until list.length()).map { i ->
                list.getJSONObject(i).let { if (it.optBoolean("online")) online += it.getString("uuid"); PeersApi.profile(it) }
            }
            _onlineIds.value = online
            val req = r.getJSONArray("requests")
            requests(if (!openToNew()) emptyMap() else (0 until req.length()).associate { i ->
                req.getJSONObject(i).let { it.getString("uuid") to it.optString("name") }
            })
            _loadedOnce.value = true
        }.onFailure { Log.w(TAG, "load: ${it.message}") }
    }

    /** Loads the list again. */
    fun refresh() {
        calls.trySend { load() }
    }

    /** Sends a friend request to the peer whose pairing code is [code]. */
    fun sendRequestByCode(code: String) {
        calls.trySend {
            PeersApi.call("friend_request", JSONObject().put("uuid", me()).put("code", code))
                .onSuccess { load() }
                .onFailure { ChatManager.notice("Request not sent: ${it.message}") }
        }
    }

    private fun answer(peerId: String, action: String, body: JSONObject = peerBody(peerId)) {
        requests(_incomingChatRequests.value - peerId)
        calls.trySend {
            PeersApi.call(action, body).onFailure { Log.w(TAG, "$action $peerId: ${it.message}") }
            load()
        }
    }

    fun acceptChatRequest(peerId: String, name: String) = answer(peerId, "friend_accept")

    fun declineChatRequest(peerId: String, name: String) = answer(peerId, "friend_decline")

    /** Declines and drops [peerId]'s requests and messages from now on: for a while, or for good. */
    fun blockChatRequest(peerId: String, name: String, permanent: Boolean) =
        answer(peerId, "friend_block", peerBody(peerId).put("permanent", permanent))

    /** The name I give friend [peerId]; "" shows their own again. */
    fun setFriendName(peerId: String, name: String) {
        _friends.update { l -> l.map { if (it.uuid == peerId) it.copy(name = name.ifEmpty { it.accountName }) else it } }
        calls.trySend {
            PeersApi.call("set_friend_name", peerBody(peerId).put("name", name)).onFailure { Log.w(TAG, "rename: ${it.message}"); load() }
        }
    }

    fun unfriend(peerId: String) {
        _friends.update { l -> l.filter { it.uuid != peerId } }
        calls.trySend {
            PeersApi.call("unfriend", peerBody(peerId)).onFailure { Log.w(TAG, "unfriend: ${it.message}"); load() }
        }
    }
}
