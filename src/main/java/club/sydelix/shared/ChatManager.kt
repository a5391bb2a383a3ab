package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * 1:1 and group chats: the open chat and its messages, first messages from someone new (held until
 * accepted), unread counts, sending and the message actions. Messages travel on the real-time
 * channel as JSON with a "type" (CHAT, CHAT_EDIT, CHAT_DELETE, CHAT_REACTION, CHAT_READ,
 * CHAT_LOCATION, CHAT_ACCEPT, CHAT_REJECT): action "send" to a peer, "group_send" to a group's
 * members. Documents, videos and polls are stored on the system; every chat is kept in [ChatStore].
 */
object ChatManager {
    private const val TAG = "Chat"
    /** How often a live location asks [locationProvider] for a new position. */
    private const val LIVE_STEP_MS = 30_000L
    /** How long the chat ring sounds for one message. */
    private const val RING_MS = 2_500L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var listener: Job? = null
    private var ring: Job? = null

    /** The message the next [sendMessage] quotes. */
    val replyDraft = MutableStateFlow<ChatMessage?>(null)
    private val _activeChat = MutableStateFlow<ActiveChat?>(null)
    val activeChat: StateFlow<ActiveChat?> = _activeChat
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    /** The open chat's messages, oldest first. */
    val messages: StateFlow<List<ChatMessage>> = _messages
    private val _incoming = MutableStateFlow<IncomingChat?>(null)
    /** Someone new wrote first; their messages wait for [acceptIncoming] or [rejectIncoming]. */
    val incoming: StateFlow<IncomingChat?> = _incoming
    private val _unread = MutableStateFlow<Map<String, Int>>(emptyMap())
    /** Unread messages per chat key: a friend's id, or [groupKey]. */
    val unread: StateFlow<Map<String, Int>> = _unread
    private val _notices = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Short texts for the user: a send that failed, a declined chat. */
    val notices: Flow<String> = _notices

    internal fun notice(text: String) = _notices.tryEmit(text)

    /**
     * Where this device is now, as (latitude, longitude), or null when unknown. The desktop fills
     * it in at start; live locations ask it again every [LIVE_STEP_MS].
     */
    @Volatile
    var locationProvider: (suspend () -> Pair<Double, Double>?)? = null

    /** First messages from peers not known yet, by peer, with the name they gave. */
    private val held = LinkedHashMap<String, Pair<String, MutableList<ChatMessage>>>()
    /** Live locations being shared: message id -> (chat key, the job that moves it). */
    private val live = HashMap<String, Pair<String, Job>>()

    private class Outgoing(val key: String, val message: JSONObject, val id: String?)
    private val outbox = Channel<Outgoing>(Channel.UNLIMITED)

    init {
        // One sender keeps messages in order (a message before its edit); the system taking a
        // message marks it sent.
        scope.launch {
            for (o in outbox) {
                val gid = groupIdOf(o.key)
                val me = me()
                val r = if (gid != null) PeersApi.call("group_send", JSONObject().put("uuid", me).put("group_id", gid).put("message", o.message))
                else PeersApi.call("send", JSONObject().put("from", me).put("to", o.key).put("message", o.message))
                r.onSuccess { o.id?.let { id -> change(o.key, id) { it.copy(sent = true) } } }
                    .onFailure {
                        Log.w(TAG, "send to ${o.key} failed: ${it.message}")
                        if (o.id != null) _notices.tryEmit("Message not sent")
                    }
            }
        }
    }

    /** Starts taking messages from the real-time channel and loads the groups; called by [Engine.start]. */
    internal fun start() {
        GroupManager.load()
        _unread.value = ChatStore.keys().associateWith { k -> ChatStore.load(k).count { !it.mine && !it.read && !it.system && !it.friendRequest } }
            .filterValues { it > 0 }
        if (listener?.isActive == true) return
        listener = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            SignalingClient.messages.collect { j ->
                runCatching { receive(j) }.onFailure { Log.w(TAG, "${j.optString("type")}: ${it.message}") }
            }
        }
    }

    internal fun stop() {
        listener?.cancel()
        listener = null
        stopLiveLocation()
    }

    /** This peer's id on the default system, which carries the chats. */
    private fun me() = PeersClubSystems.myIdFor(null)

    // ---- keys ----

    /** The chat key of group [id] on system [systemId] (null: the default one): "group-<id>" on the main system, "group-<id>@<systemId>" elsewhere. */
    fun groupKey(id: Int, systemId: String?): String =
        (systemId ?: PeersClubSystems.default().id).let { if (it == PeersClubSystems.MAIN_ID) "group-$id" else "group-$id@$it" }

    /** The system of a group chat key, the inverse of [groupKey]; null for a friend's key. */
    fun groupSystemIdFrom(key: String): String? =
        if (key.startsWith("group-")) key.substringAfter('@', PeersClubSystems.MAIN_ID) else null

    private fun groupIdOf(key: String): Int? =
        if (key.startsWith("group-")) key.removePrefix("group-").substringBefore('@').toIntOrNull() else null

    // ---- chats ----

    fun startChat(key: String, name: String) {
        val friend = FriendManager.friends.value.any { it.uuid == key }
        val waiting = !friend && ChatStore.load(key).none { !it.mine }
        open(ActiveChat(key, name, null, if (waiting) ChatStatus.WAITING else ChatStatus.ACTIVE))
    }

    /** Opens group [groupId]'s chat; a group of another system first makes that system the default, which carries its traffic. */
    fun startGroupChat(groupId: Int, name: String, systemId: String? = null) {
        systemId?.let { PeersClubSystems.setDefault(it) }
        open(ActiveChat(groupKey(groupId, systemId), name, groupId, ChatStatus.ACTIVE))
    }

    private fun open(chat: ActiveChat) {
        if (_activeChat.value?.peerId != chat.peerId) replyDraft.value = null
        _activeChat.value = chat
        _messages.value = ChatStore.load(chat.peerId)
        markRead(chat.peerId)
        ChatNotifier.clearFor?.invoke(chat.peerId)
    }

    fun closeChat() {
        _activeChat.value = null
        _messages.value = emptyList()
        replyDraft.value = null
    }

    /** Takes the held first messages into a chat of their own, tells the peer and opens the chat. */
    fun acceptIncoming() {
        val inc = _incoming.value ?: return
        val (_, list) = synchronized(held) { held.remove(inc.peerId) } ?: return
        change(inc.peerId) { it + list }
        outbox.trySend(Outgoing(inc.peerId, JSONObject().put("type", "CHAT_ACCEPT").put("name", Identity.name()), null))
        nextIncoming()
        startChat(inc.peerId, inc.name)
    }

    /** Drops the held first messages and tells the peer. */
    fun rejectIncoming() {
        val inc = _incoming.value ?: return
        synchronized(held) { held.remove(inc.peerId) }
        outbox.trySend(Outgoing(inc.peerId, JSONObject().put("type", "CHAT_REJECT").put("name", Identity.name()), null))
        nextIncoming()
    }

    private fun nextIncoming() {
        ChatNotifier.clearIncomingChat?.invoke()
        _incoming.value = synchronized(held) { held.entries.firstOrNull() }?.let { IncomingChat(it.key, it.value.first) }
        Sounds.chatRing(_incoming.value != null)
    }

    fun clearChatHistory(peerId: String) = clear(peerId)

    fun clearGroupHistory(groupId: Int, name: String) = clear(groupKey(groupId, null))

    /** Deletes this peer's own messages in group [groupId], for every member. */
    fun clearOwnGroupMessages(groupId: Int) {
        val key = groupKey(groupId, null)
        ChatStore.load(key).filter { it.mine }.forEach { deleteIn(key, it) }
    }

    /** Forgets every chat, held first message and unread count. */
    fun clearAllChats() {
        stopLiveLocation()
        closeChat()
        synchronized(held) { held.clear() }
        _incoming.value = null
        _unread.value = emptyMap()
        ChatStore.clearAll()
    }

    private fun clear(key: String) {
        change(key) { emptyList() }
        _unread.update { it - key }
    }

    // ---- sending ----

    private fun newMessage(text: String) = ChatMessage(
        UUID.randomUUID().toString(), text, mine = true, at = System.currentTimeMillis(),
        senderName = Identity.name(), senderCode = me(),
    )

    /** Adds [m] to chat [key] and sends it; it is marked sent once the system took it. */
    private fun post(key: String, m: ChatMessage) {
        change(key) { it + m }
        outbox.trySend(Outgoing(key, wire(m), m.id))
    }

    private fun authorOf(m: ChatMessage): String =
        if (m.mine) Identity.name() else m.senderName ?: _activeChat.value?.name.orEmpty()

    /** Sends [text] to the open chat, quoting the reply draft if there is one. */
    fun sendMessage(text: String) {
        val key = _activeChat.value?.peerId ?: return
        if (text.isBlank()) return
        val q = replyDraft.value
        replyDraft.value = null
        post(key, newMessage(text).copy(
            quotedAuthorName = q?.let { authorOf(it) }, quotedText = q?.text, quotedImageBase64 = q?.imageBase64,
        ))
    }

    /** Changes the text of one of this peer's own messages in the open chat. */
    fun editMessage(m: ChatMessage, text: String) {
        val key = _activeChat.value?.peerId ?: return
        if (!m.mine || text.isBlank()) return
        change(key, m.id) { it.copy(text = text, edited = true) }
        outbox.trySend(Outgoing(key, JSONObject().put("type", "CHAT_EDIT").put("id", m.id).put("text", text), null))
    }

    /** Deletes one of this peer's own messages in the open chat, for everyone. */
    fun deleteMessage(m: ChatMessage) {
        val key = _activeChat.value?.peerId ?: return
        if (m.mine) deleteIn(key, m)
    }

    private fun deleteIn(key: String, m: ChatMessage) {
        synchronized(live) { live.remove(m.id) }?.second?.cancel()
        change(key) { list -> list.filter { it.id != m.id } }
        outbox.trySend(Outgoing(key, JSONObject().put("type", "CHAT_DELETE").put("id", m.id), null))
        m.pollId?.let { id -> scope.launch { PeersApi.call("poll_delete", JSONObject().put("uuid", me()).put("poll_id", id)) } }
    }

    /** Sets this peer's reaction to [m]; the same emoji again takes it back. */
    fun setReaction(m: ChatMessage, emoji: String) {
        val key = _activeChat.value?.peerId ?: return
        val now = emoji.takeIf { it != m.reaction }
        change(key, m.id) { it.copy(reaction = now) }
        outbox.trySend(Outgoing(key, JSONObject().put("type", "CHAT_REACTION").put("id", m.id).put("emoji", now.orEmpty()).put("name", Identity.name()), null))
    }

    /** Sends [m] on to the chats [targets], quoted as a forward, with [added] as the new text. */
    fun forwardMessage(m: ChatMessage, targets: List<String>, added: String) {
        targets.forEach { key ->
            post(key, newMessage(added).copy(
                quotedForward = true, quotedAuthorName = authorOf(m), quotedText = m.text, quotedImageBase64 = m.imageBase64,
                docId = m.docId, docName = m.docName, docSize = m.docSize, videoId = m.videoId,
                audioBase64 = m.audioBase64, audioDuration = m.audioDuration, latitude = m.latitude, longitude = m.longitude,
            ))
        }
    }

    /** Sends each image to the open chat; the first carries [caption]. */
    fun sendImages(images: List<String>, caption: String) {
        val key = _activeChat.value?.peerId ?: return
        images.forEachIndexed { i, b64 -> post(key, newMessage(if (i == 0) caption else "").copy(imageBase64 = b64)) }
    }

    fun shareImage(targets: List<String>, b64: String, caption: String) =
        targets.forEach { post(it, newMessage(caption).copy(imageBase64 = b64)) }

    fun sendDocument(b64: String, name: String, size: Int) {
        val key = _activeChat.value?.peerId ?: return
        shareDocument(listOf(key), b64, name, size, "")
    }

    fun shareDocument(targets: List<String>, b64: String, name: String, size: Int, caption: String) =
        upload(targets, newMessage(caption).copy(docName = name, docSize = size, pending = true), "chat_doc_put",
            JSONObject().put("data_base64", b64).put("name", name)) { m, r -> m.copy(docId = r.getString("doc_id")) }

    fun shareVideo(targets: List<String>, b64: String, cover: String, caption: String) =
        upload(targets, newMessage(caption).copy(videoId = "pending", pending = true), "chat_video_put",
            JSONObject().put("video_base64", b64).put("cover_base64", cover)) { m, r -> m.copy(videoId = r.getString("video_id")) }

    /**
     * Shows [placeholder] (pending) in every target chat, stores the file on the system with
     * [action], then sends the message [done] makes of the reply; on failure the placeholders go.
     */
    private fun upload(targets: List<String>, placeholder: ChatMessage, action: String, body: JSONObject,
                       done: (ChatMessage, JSONObject) -> ChatMessage) {
        val shown = targets.associateWith { placeholder.copy(id = UUID.randomUUID().toString()) }
        shown.forEach { (key, m) -> change(key) { it + m } }
        scope.launch {
            PeersApi.call(action, body.put("uuid", me()))
                .onSuccess { r ->
                    shown.forEach { (key, m) ->
                        val sent = done(m, r).copy(pending = false)
                        change(key, m.id) { sent }
                        outbox.trySend(Outgoing(key, wire(sent), m.id))
                    }
                }
                .onFailure {
                    Log.w(TAG, "$action failed: ${it.message}")
                    shown.forEach { (key, m) -> change(key) { list -> list.filter { x -> x.id != m.id } } }
                    _notices.tryEmit("Could not send the file")
                }
        }
    }

    /** Sends a voice message to the open chat. */
    fun sendAudio(base64Mp3: String, durationSeconds: Double) {
        val key = _activeChat.value?.peerId ?: return
        post(key, newMessage("").copy(audioBase64 = base64Mp3, audioDuration = durationSeconds))
    }

    /** Creates a poll on the system, for the open chat's members, and sends it there. */
    fun sendPoll(question: String, options: List<String>, multipleAnswers: Boolean) {
        val key = _activeChat.value?.peerId ?: return
        val gid = groupIdOf(key)
        val body = JSONObject().put("uuid", me()).put("question", question).put("options", JSONArray(options))
            .put("multiple_answers", multipleAnswers)
            .put("to", JSONArray(if (gid == null) listOf(key) else emptyList())).put("groups", JSONArray(listOfNotNull(gid)))
        scope.launch {
            PeersApi.call("poll_create", body)
                .onSuccess { post(key, newMessage(question).copy(pollId = it.getInt("poll_id"))) }
                .onFailure { _notices.tryEmit("Could not send the poll") }
        }
    }

    /** A stored document as base64, or null when it can't be had. */
    suspend fun loadDocument(id: String): String? = PeersApi.getChatDoc(id, me()).getOrNull()?.first

    /** A stored video as base64, or null when it can't be had. */
    suspend fun loadVideo(id: String): String? = PeersApi.getChatVideo(id, me()).getOrNull()

    // ---- locations ----

    /** Sends one place to chat [key]. */
    fun sendLocation(key: String, latitude: Double, longitude: Double) =
        post(key, newMessage("").copy(latitude = latitude, longitude = longitude))

    /**
     * Shares this device's place (from [locationProvider]) with chat [key] for [minutes]: the
     * message carries liveUntil (seconds since the epoch) and moves with the device until then,
     * when it is marked locationEnded.
     */
    fun shareLiveLocation(key: String, minutes: Int) {
        scope.launch {
            var at = locationProvider?.invoke() ?: run { _notices.tryEmit("Location not available"); return@launch }
            val until = System.currentTimeMillis() + minutes * 60_000L
            val m = newMessage("").copy(latitude = at.first, longitude = at.second, liveUntil = until / 1000.0)
            synchronized(live) { live[m.id] = key to coroutineContext.job }
            post(key, m)
            while (System.currentTimeMillis() < until) {
                delay(minOf(LIVE_STEP_MS, until - System.currentTimeMillis()).coerceAtLeast(1))
                val now = locationProvider?.invoke() ?: continue
                if (now == at) continue
                at = now
                change(key, m.id) { it.copy(latitude = now.first, longitude = now.second) }
                outbox.trySend(Outgoing(key, JSONObject().put("type", "CHAT_LOCATION").put("id", m.id)
                    .put("latitude", now.first).put("longitude", now.second), null))
            }
            endLive(m.id)
        }
    }

    /** Ends every live location now. */
    fun stopLiveLocation() {
        synchronized(live) { live.values.toList() }.forEach { it.second.cancel() }
        synchronized(live) { live.keys.toList() }.forEach { endLive(it) }
    }

    private fun endLive(id: String) {
        val (key, _) = synchronized(live) { live.remove(id) } ?: return
        change(key, id) { it.copy(locationEnded = true) }
        outbox.trySend(Outgoing(key, JSONObject().put("type", "CHAT_LOCATION").put("id", id).put("ended", true), null))
    }

    // ---- receiving ----

    private fun receive(j: JSONObject) {
        val from = j.optString("from")
        val gid = if (j.has("group_id")) j.getInt("group_id") else null
        val key = gid?.let { groupKey(it, null) } ?: from
        when (j.optString("type")) {
            "CHAT" -> arrive(key, from, fromWire(j, from), j.optString("group_name"))
            "CHAT_EDIT" -> changeFrom(key, from, j.getString("id")) { it.copy(text = j.getString("text"), edited = true) }
            "CHAT_DELETE" -> if (ownedBy(key, from, j.getString("id"))) change(key) { list -> list.filter { it.id != j.getString("id") } }
            "CHAT_LOCATION" -> changeFrom(key, from, j.getString("id")) {
                if (j.optBoolean("ended")) it.copy(locationEnded = true)
                else it.copy(latitude = j.getDouble("latitude"), longitude = j.getDouble("longitude"))
            }
            "CHAT_REACTION" -> {
                val emoji = j.getString("emoji").ifEmpty { null }
                change(key, j.getString("id")) { m ->
                    if (gid == null) m.copy(peerReaction = emoji)
                    else m.copy(groupReactions = m.groupReactions.filter { it.uuid != from } + listOfNotNull(emoji?.let { MemberReaction(from, it, j.optString("name")) }))
                }
            }
            "CHAT_READ" -> if (gid == null) {
                val ids = j.getJSONArray("ids").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                change(key) { list -> list.map { if (it.mine && it.id in ids) it.copy(read = true) else it } }
            }
            "CHAT_ACCEPT" -> {
                system(key, "${j.optString("name")} accepted the chat")
                _activeChat.update { if (it?.peerId == key) it.copy(status = ChatStatus.ACTIVE) else it }
            }
            "CHAT_REJECT" -> _notices.tryEmit("${j.optString("name")} declined the chat")
            "POLL_UPDATED" -> PollUpdates.emit(PollUpdate(j.getInt("poll_id"), j.optJSONObject("poll")?.let { PollUpdates.parse(it) }))
            else -> GroupManager.receive(j)
        }
    }

    /** A message from [from] arrived in chat [key]: kept, or held when [from] is someone new. */
    private fun arrive(key: String, from: String, m: ChatMessage, groupName: String) {
        val group = groupIdOf(key) != null
        if (!group && FriendManager.friends.value.none { it.uuid == from } && ChatStore.load(key).isEmpty()) {
            // With "Open to new Peers" off, first messages from someone new don't reach the user.
            if (!PeersClubSystems.default().openToNew) return
            val first = synchronized(held) {
                val entry = held.getOrPut(from) { (m.senderName ?: from) to mutableListOf() }
                entry.second += m
                held.size == 1 && entry.second.size == 1
            }
            if (first && _incoming.value == null) {
                _incoming.value = IncomingChat(from, m.senderName ?: from)
                Sounds.chatRing(true)
            }
            ChatNotifier.postBanner?.invoke(key, m.senderName ?: from, preview(m), mapOf("group_id" to "", "sender_id" to from))
            return
        }
        if (ChatStore.load(key).any { it.id == m.id }) return
        change(key) { it + m }
        if (_activeChat.value?.peerId == key && AppFocus.foreground.value) markRead(key)
        else notify(key, from, if (group) groupName else m.senderName ?: from, preview(m), groupIdOf(key))
    }

    /** Counts an unread message in chat [key] and tells the user: a banner, the chat ring, for a 1:1 chat the history. */
    private fun notify(key: String, from: String, title: String, body: String, groupId: Int?, history: Boolean = true) {
        _unread.update { it + (key to (it[key] ?: 0) + 1) }
        ChatNotifier.postBanner?.invoke(key, title, body, mapOf("group_id" to (groupId?.toString() ?: ""), "sender_id" to from))
        if (!ContactMute.isMuted(key) && (groupId != null || !ContactMute.isMuted(from))) {
            ring?.cancel()
            ring = scope.launch {
                Sounds.chatRing(true)
                try { delay(RING_MS) } finally { Sounds.chatRing(_incoming.value != null) }
            }
        }
        if (history && groupId == null) HistoryStore.add(HistoryEvent(UUID.randomUUID().toString(), key, title, HistoryKind.CHAT, System.currentTimeMillis(), null))
    }

    private fun preview(m: ChatMessage): String = when {
        m.text.isNotBlank() -> m.text
        m.imageBase64 != null -> "Photo"
        m.videoId != null -> "Video"
        m.docId != null -> m.docName ?: "Document"
        m.audioBase64 != null -> "Voice message"
        m.latitude != null -> "Location"
        else -> ""
    }

    /** Marks the received messages of chat [key] read and, in a 1:1 chat, tells the sender. */
    internal fun markRead(key: String) {
        _unread.update { it - key }
        val fresh = ChatStore.load(key).filter { !it.mine && !it.read && !it.system }
        if (fresh.isEmpty()) return
        change(key) { list -> list.map { if (!it.mine && !it.system) it.copy(read = true) else it } }
        if (groupIdOf(key) == null) outbox.trySend(Outgoing(key, JSONObject().put("type", "CHAT_READ").put("ids", JSONArray(fresh.map { it.id })), null))
    }

    /** Adds a line from the app itself to chat [key]. */
    internal fun system(key: String, text: String) =
        change(key) { it + ChatMessage(UUID.randomUUID().toString(), text, mine = false, at = System.currentTimeMillis(), system = true) }

    /** An invitation to group [groupId] arrived: its card goes into the chat with [inviterId]. */
    internal fun inviteArrived(inviterId: String, inviterName: String, groupId: Int, groupName: String) {
        inviteCard(inviterId, inviterName, groupId, groupName, show = true)
        if (_activeChat.value?.peerId != inviterId)
            notify(inviterId, inviterId, inviterName, "$inviterName invites you to $groupName", null, history = false)
    }

    /** Adds or drops the card of an invitation to group [groupId] in the chat with [inviterId]. */
    internal fun inviteCard(inviterId: String, inviterName: String, groupId: Int, groupName: String, show: Boolean) {
        change(inviterId) { list ->
            list.filter { !(it.groupInvite && it.groupId == groupId) } + listOfNotNull(
                ChatMessage(UUID.randomUUID().toString(), "$inviterName invites you to $groupName", mine = false,
                    at = System.currentTimeMillis(), senderName = inviterName, senderCode = inviterId,
                    groupInvite = true, groupId = groupId, groupName = groupName).takeIf { show })
        }
    }

    /** Shows or takes away the friend request card of [peerId] in the chat with them. */
    internal fun requestCard(peerId: String, name: String, show: Boolean) {
        change(peerId) { list ->
            if (show && list.any { it.friendRequest }) list
            else list.filter { !it.friendRequest } + listOfNotNull(
                ChatMessage(UUID.randomUUID().toString(), "", mine = false, at = System.currentTimeMillis(),
                    senderName = name, senderCode = peerId, friendRequest = true).takeIf { show })
        }
    }

    /** Closes group [groupId]'s chat if it is open. */
    internal fun groupGone(groupId: Int) {
        if (_activeChat.value?.groupId == groupId) closeChat()
    }

    private fun ownedBy(key: String, from: String, id: String): Boolean =
        ChatStore.load(key).any { it.id == id && !it.mine && !it.system && it.senderCode == from }

    /** Changes message [id] in chat [key] only when [from] sent it. */
    private fun changeFrom(key: String, from: String, id: String, how: (ChatMessage) -> ChatMessage) {
        if (ownedBy(key, from, id)) change(key, id, how)
    }

    private fun change(key: String, id: String, how: (ChatMessage) -> ChatMessage) =
        change(key) { list -> list.map { if (it.id == id) how(it) else it } }

    @Synchronized
    private fun change(key: String, how: (List<ChatMessage>) -> List<ChatMessage>) {
        val list = how(ChatStore.load(key))
        ChatStore.save(key, list)
        if (_activeChat.value?.peerId == key) _messages.value = list
    }

    // ---- the wire ----

    private fun wire(m: ChatMessage): JSONObject = JSONObject().put("type", "CHAT")
        .put("id", m.id).put("text", m.text).put("at", m.at).put("name", Identity.name())
        .put("image_base64", m.imageBase64).put("doc_id", m.docId).put("doc_name", m.docName).put("doc_size", m.docSize)
        .put("video_id", m.videoId).put("poll_id", m.pollId).put("audio_base64", m.audioBase64).put("audio_duration", m.audioDuration)
        .put("latitude", m.latitude).put("longitude", m.longitude).put("live_until", m.liveUntil)
        .put("quote", if (m.quotedText == null && m.quotedImageBase64 == null) null else JSONObject()
            .put("author", m.quotedAuthorName).put("text", m.quotedText).put("forward", m.quotedForward).put("image_base64", m.quotedImageBase64))

    private fun fromWire(j: JSONObject, from: String): ChatMessage {
        fun JSONObject.s(k: String): String? = if (has(k)) getString(k) else null
        fun d(k: String): Double? = if (j.has(k)) j.getDouble(k) else null
        val q = j.optJSONObject("quote")
        return ChatMessage(
            j.getString("id"), j.optString("text"), mine = false, at = j.optLong("at", System.currentTimeMillis()),
            senderName = j.s("name"), senderCode = from, imageBase64 = j.s("image_base64"), sent = true,
            quotedAuthorName = q?.s("author"), quotedText = q?.s("text"), quotedForward = q?.optBoolean("forward") == true,
            quotedImageBase64 = q?.s("image_base64"),
            docId = j.s("doc_id"), docName = j.s("doc_name"), docSize = if (j.has("doc_size")) j.getInt("doc_size") else null,
            videoId = j.s("video_id"), pollId = if (j.has("poll_id")) j.getInt("poll_id") else null,
            audioBase64 = j.s("audio_base64"), audioDuration = d("audio_duration"),
            latitude = d("latitude"), longitude = d("longitude"), liveUntil = d("live_until"),
        )
    }
}
