package club.sydelix.shared

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

enum class HistoryKind(val label: String) {
    CHAT("Chat"),
    AUDIO_IN("Incoming audio call"),
    AUDIO_OUT("Outgoing audio call"),
    VIDEO_IN("Incoming video call"),
    VIDEO_OUT("Outgoing video call"),
    MISSED_AUDIO("Missed audio call"),
    MISSED_VIDEO("Missed video call"),
    MISSED_GROUP("Missed group call"),
    GROUP_CREATED("Group created"),
    GROUP_INVITED("Invited to the group"),
    GROUP_INVITE_RECEIVED("Group invitation"),
    GROUP_JOINED("Joined the group"),
    GROUP_LEFT("Left the group"),
    GROUP_DELETED("Group deleted"),
    GROUP_MEMBER_REMOVED("Member removed"),
    GROUP_REMOVED_ME("Removed from the group");

    val isMissed: Boolean get() = this == MISSED_AUDIO || this == MISSED_VIDEO || this == MISSED_GROUP

    /** The group is gone for this peer, so there is nothing to open. */
    fun isGroupGone(): Boolean = this == GROUP_LEFT || this == GROUP_DELETED || this == GROUP_REMOVED_ME
}

/** One call, chat or group event; [peerId] is the friend's id or the group's key. */
data class HistoryEvent(
    val id: String,
    val peerId: String,
    val name: String,
    val kind: HistoryKind,
    val at: Long,
    val groupId: Int?,
    val avatarB64: String? = null,
) {
    val label: String get() = kind.label
}

/** The history (history.json), newest first. */
object HistoryStore {
    private const val FILE = "history.json"

    val events = MutableStateFlow<List<HistoryEvent>>(emptyList())
    private var loaded = false

    /** Reads the history from disk once; later calls keep what is in memory. */
    @Synchronized
    fun ensureLoaded() {
        if (loaded) return
        loaded = true
        events.value = DesktopPlatform.read(FILE)?.let { text ->
            runCatching { JSONArray(text).let { a -> (0 until a.length()).mapNotNull { fromJson(a.getJSONObject(it)) } } }.getOrNull()
        } ?: emptyList()
    }

    /** Forgets what is in memory and reads the history from disk, as at start. */
    @Synchronized
    internal fun reload() {
        loaded = false
        ensureLoaded()
    }

    /** Records [event] as the newest. */
    @Synchronized
    fun add(event: HistoryEvent) {
        ensureLoaded()
        store(listOf(event) + events.value)
    }

    @Synchronized
    fun remove(ids: Set<String>) {
        ensureLoaded()
        store(events.value.filterNot { it.id in ids })
    }

    @Synchronized
    fun clear() {
        loaded = true
        store(emptyList())
    }

    /** The friend's or group's current name, else the name stored with the event. */
    fun shownName(ev: HistoryEvent): String {
        val live = if (ev.groupId == null) FriendManager.friends.value.firstOrNull { it.uuid == ev.peerId }?.name
        else GroupManager.groups.value.firstOrNull { it.id == ev.groupId && ChatManager.groupKey(it.id, it.systemId) == ev.peerId }?.name
        return live?.takeIf { it.isNotEmpty() } ?: ev.name
    }

    private fun store(list: List<HistoryEvent>) {
        events.value = list
        DesktopPlatform.write(FILE, if (list.isEmpty()) null else JSONArray(list.map { toJson(it) }).toString())
    }

    private fun toJson(e: HistoryEvent) = JSONObject()
        .put("id", e.id).put("peerId", e.peerId).put("name", e.name).put("kind", e.kind.name)
        .put("at", e.at).put("groupId", e.groupId).put("avatarB64", e.avatarB64)

    private fun fromJson(o: JSONObject): HistoryEvent? = runCatching {
        HistoryEvent(
            o.getString("id"), o.getString("peerId"), o.optString("name"), HistoryKind.valueOf(o.getString("kind")),
            o.getLong("at"), if (o.has("groupId")) o.getInt("groupId") else null, o.optString("avatarB64").ifEmpty { null },
        )
    }.getOrNull()
}
