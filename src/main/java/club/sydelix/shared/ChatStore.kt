package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Each conversation's messages, one file per conversation key under chats/ in
 * [DesktopPlatform.dataDir], plus an in-memory text index for the search.
 */
object ChatStore {
    private const val DIR = "chats"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cache = HashMap<String, List<ChatMessage>>()

    /** Conversation key → its messages' text, lowercased; null until [ensureTextIndex] built it. */
    private var index: MutableMap<String, String>? = null
    private var indexWaiters: MutableList<() -> Unit>? = null

    private fun fileName(key: String) = "$DIR/" + URLEncoder.encode(key, Charsets.UTF_8) + ".json"

    /** The messages of conversation [key], oldest first. */
    @Synchronized
    fun load(key: String): List<ChatMessage> = cache.getOrPut(key) {
        DesktopPlatform.read(fileName(key))?.let { text ->
            runCatching { JSONArray(text).let { a -> (0 until a.length()).map { fromJson(a.getJSONObject(it)) } } }
                .onFailure { Log.w("ChatStore", "unreadable chat $key: ${it.message}") }.getOrNull()
        } ?: emptyList()
    }

    /** Replaces the messages of conversation [key]; an empty list removes the conversation. */
    @Synchronized
    fun save(key: String, messages: List<ChatMessage>) {
        cache[key] = messages
        DesktopPlatform.write(fileName(key), if (messages.isEmpty()) null else JSONArray(messages.map { toJson(it) }).toString())
        index?.let { if (messages.isEmpty()) it.remove(key) else it[key] = textOf(messages) }
    }

    /** Forgets every conversation. */
    @Synchronized
    fun clearAll() {
        cache.clear()
        index?.clear()
        File(DesktopPlatform.dataDir, DIR).deleteRecursively()
    }

    /** Forgets what is in memory, as at start; conversations are read from disk again. */
    @Synchronized
    internal fun reload() {
        cache.clear()
        index = null
    }

    /** Builds the text index in the background once, then calls [onReady]; at once when it exists. */
    fun ensureTextIndex(onReady: () -> Unit) {
        synchronized(this) {
            if (index == null) {
                indexWaiters?.let { it += onReady; return }
                indexWaiters = mutableListOf(onReady)
                scope.launch { buildIndex() }
                return
            }
        }
        onReady()
    }

    /** The keys of the stored conversations. */
    fun keys(): List<String> = File(DesktopPlatform.dataDir, DIR).listFiles { f -> f.name.endsWith(".json") }.orEmpty()
        .map { URLDecoder.decode(it.name.removeSuffix(".json"), Charsets.UTF_8) }

    private fun buildIndex() {
        val built = HashMap<String, String>()
        for (key in keys()) built[key] = textOf(load(key))
        val waiters = synchronized(this) {
            // Conversations saved meanwhile are in the cache; their saved text wins.
            for ((key, messages) in cache) if (messages.isEmpty()) built.remove(key) else built[key] = textOf(messages)
            index = built
            indexWaiters.also { indexWaiters = null }
        }
        waiters?.forEach { it() }
    }

    /** The keys of the conversations whose text holds every one of [words], by the index as it is now. */
    @Synchronized
    fun conversationsMatching(words: List<String>): Set<String> {
        val lower = words.map { it.lowercase() }
        return index.orEmpty().filterValues { text -> lower.all { it in text } }.keys.toSet()
    }

    private fun textOf(messages: List<ChatMessage>) = messages.joinToString("\n") { it.text }.lowercase()

    private fun toJson(m: ChatMessage) = JSONObject()
        .put("id", m.id).put("text", m.text).put("mine", m.mine).put("at", m.at)
        .put("system", m.system).put("alert", m.alert)
        .put("senderName", m.senderName).put("senderCode", m.senderCode).put("imageBase64", m.imageBase64)
        .put("sent", m.sent).put("read", m.read).put("edited", m.edited)
        .put("reaction", m.reaction).put("peerReaction", m.peerReaction)
        .put("groupReactions", JSONArray(m.groupReactions.map { JSONObject().put("uuid", it.uuid).put("emoji", it.emoji).put("name", it.name) }))
        .put("friendRequest", m.friendRequest).put("groupInvite", m.groupInvite)
        .put("groupId", m.groupId).put("groupName", m.groupName)
        .put("quotedAuthorName", m.quotedAuthorName).put("quotedText", m.quotedText)
        .put("quotedForward", m.quotedForward).put("quotedImageBase64", m.quotedImageBase64)
        .put("docId", m.docId).put("docName", m.docName).put("docSize", m.docSize)
        .put("videoId", m.videoId).put("pollId", m.pollId)
        .put("audioBase64", m.audioBase64).put("audioDuration", m.audioDuration)
        .put("latitude", m.latitude).put("longitude", m.longitude).put("liveUntil", m.liveUntil)
        .put("locationEnded", m.locationEnded).put("contactName", m.contactName).put("pending", m.pending)

    private fun fromJson(o: JSONObject): ChatMessage {
        fun s(k: String): String? = if (o.has(k)) o.getString(k) else null
        fun i(k: String): Int? = if (o.has(k)) o.getInt(k) else null
        fun d(k: String): Double? = if (o.has(k)) o.getDouble(k) else null
        fun b(k: String) = o.optBoolean(k)
        val reactions = o.optJSONArray("groupReactions")
        return ChatMessage(
            o.getString("id"), o.getString("text"), b("mine"), o.getLong("at"), b("system"), b("alert"),
            s("senderName"), s("senderCode"), s("imageBase64"), b("sent"), b("read"), b("edited"),
            s("reaction"), s("peerReaction"),
            (0 until (reactions?.length() ?: 0)).map { reactions!!.getJSONObject(it).let { r -> MemberReaction(r.getString("uuid"), r.getString("emoji"), r.optString("name")) } },
            b("friendRequest"), b("groupInvite"),
            i("groupId"), s("groupName"), s("quotedAuthorName"), s("quotedText"), b("quotedForward"),
            s("quotedImageBase64"), s("docId"), s("docName"), i("docSize"), s("videoId"), i("pollId"),
            s("audioBase64"), d("audioDuration"), d("latitude"), d("longitude"), d("liveUntil"),
            b("locationEnded"), s("contactName"), b("pending"),
        )
    }
}
