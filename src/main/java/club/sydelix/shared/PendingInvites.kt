package club.sydelix.shared

import org.json.JSONArray
import org.json.JSONObject

/** Peers invited to a group who have not joined yet (pending_invites.json), per group and system. */
object PendingInvites {
    private const val FILE = "pending_invites.json"
    private var byGroup: Map<String, List<PeersApi.PeerProfile>> = load()

    private fun key(groupId: Int, systemId: String?) = ChatManager.groupKey(groupId, systemId)

    private fun load(): Map<String, List<PeersApi.PeerProfile>> {
        val o = DesktopPlatform.read(FILE)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
        return o.keySet().associateWith { k ->
            val a = o.getJSONArray(k)
            (0 until a.length()).map { i ->
                a.getJSONObject(i).let {
                    PeersApi.PeerProfile(uuid = it.getString("uuid"), name = it.optString("name"),
                        imageBase64 = it.optString("imageBase64").ifEmpty { null })
                }
            }
        }
    }

    private fun store(map: Map<String, List<PeersApi.PeerProfile>>) {
        byGroup = map.filterValues { it.isNotEmpty() }
        val o = JSONObject()
        for ((k, list) in byGroup) {
            o.put(k, JSONArray(list.map { JSONObject().put("uuid", it.uuid).put("name", it.name).put("imageBase64", it.imageBase64) }))
        }
        DesktopPlatform.write(FILE, if (byGroup.isEmpty()) null else o.toString())
    }

    @Synchronized
    internal fun reload() {
        byGroup = load()
    }

    /** Records [invitees] as invited to group [groupId]; an invitee already pending is kept once. */
    @Synchronized
    fun add(groupId: Int, systemId: String?, invitees: List<PeersApi.PeerProfile>) {
        val k = key(groupId, systemId)
        val old = byGroup[k].orEmpty()
        store(byGroup + (k to old + invitees.filter { p -> old.none { it.uuid == p.uuid } }))
    }

    @Synchronized
    fun pending(groupId: Int, systemId: String?): List<PeersApi.PeerProfile> = byGroup[key(groupId, systemId)].orEmpty()

    /** Drops the invitees who are now members ([present] holds the members' ids). */
    @Synchronized
    fun prune(groupId: Int, systemId: String?, present: Set<String>) {
        val k = key(groupId, systemId)
        val old = byGroup[k] ?: return
        if (old.any { it.uuid in present }) store(byGroup + (k to old.filterNot { it.uuid in present }))
    }

    /** Takes the invitation of [uuid] back: the row goes, and the invite is void at the system. */
    @Synchronized
    fun remove(groupId: Int, systemId: String?, uuid: String) {
        prune(groupId, systemId, setOf(uuid))
        GroupManager.revokeInvite(groupId, uuid)
    }

    @Synchronized
    internal fun clear() {
        store(emptyMap())
    }
}
