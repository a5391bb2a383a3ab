// Stands in for the backend's groups (see Backend.kt): groups with an admin, members and open
// invites (the admin may take one back); group messages fanned out to the members on the
// real-time channel; the group events (GROUP_INVITE, GROUP_MEMBERS_CHANGED, GROUP_UPDATED,
// GROUP_REMOVED, GROUP_DELETED) pushed to them.
package club.sydelix.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.WeakHashMap

class Group(val id: Int, var name: String, var admin: String) {
    var about = ""
    val members = linkedSetOf<String>()
    /** Invitee uuid -> inviter uuid. */
    val invited = linkedMapOf<String, String>()
}

private val groupsOf = WeakHashMap<Backend, MutableMap<Int, Group>>()

/** This backend's groups by id. */
val Backend.groups: MutableMap<Int, Group>
    get() = synchronized(groupsOf) { groupsOf.getOrPut(this) { linkedMapOf() } }

private fun Group.json() = JSONObject().put("id", id).put("name", name).put("admin_uuid", admin).put("about_us", about)

private fun Backend.profileJson(uuid: String): JSONObject {
    val p = peer(uuid)
    return JSONObject().put("uuid", p.uuid).put("name", p.name).put("about_me", p.aboutMe)
        .put("image_base64", p.imageBase64() ?: JSONObject.NULL)
}

internal fun Backend.groupActions() {
    fun member(j: JSONObject): Pair<String, Group> {
        val me = peer(j.getString("uuid")).uuid
        val g = groups[j.getInt("group_id")] ?: throw Fail("unknown_group")
        if (me !in g.members) throw Fail("not_a_member")
        return me to g
    }
    fun admin(j: JSONObject): Pair<String, Group> = member(j).also { if (it.first != it.second.admin) throw Fail("not_admin") }
    fun event(type: String, g: Group, from: String) =
        JSONObject().put("type", type).put("group_id", g.id).put("group_name", g.name).put("from", from)
            .put("from_name", peers[from]?.name.orEmpty())
    fun tell(g: Group, except: String, message: JSONObject) = g.members.filter { it != except }.forEach { push(it, message) }
    fun invite(g: Group, from: String, uuids: JSONArray?) {
        for (i in 0 until (uuids?.length() ?: 0)) {
            val to = peer(uuids!!.getString(i)).uuid
            if (to in g.members) continue
            g.invited[to] = from
            push(to, event("GROUP_INVITE", g, from))
        }
    }

    // Ids count up and are never given twice, not even after a group is deleted.
    var lastGroupId = 0
    on("group_create") { j ->
        val me = peer(j.getString("uuid")).uuid
        val name = j.getString("name").trim().ifEmpty { throw Fail("name_required") }
        val g = Group(++lastGroupId, name, me)
        g.members += me
        groups[g.id] = g
        invite(g, me, j.optJSONArray("members"))
        JSONObject().put("group_id", g.id)
    }
    on("group_invite") { j -> val (me, g) = member(j); invite(g, me, j.optJSONArray("members")); JSONObject() }
    on("group_accept") { j ->
        val me = peer(j.getString("uuid")).uuid
        val g = groups[j.getInt("group_id")] ?: throw Fail("unknown_group")
        g.invited.remove(me) ?: throw Fail("not_invited")
        g.members += me
        tell(g, me, event("GROUP_MEMBERS_CHANGED", g, me).put("joined", me))
        JSONObject().put("group", g.json())
    }
    on("group_revoke_invite") { j ->
        val (_, g) = admin(j)
        g.invited.remove(j.getString("member")) ?: throw Fail("not_invited")
        JSONObject()
    }
    on("group_reject") { j ->
        val g = groups[j.getInt("group_id")] ?: throw Fail("unknown_group")
        g.invited.remove(j.getString("uuid")) ?: throw Fail("not_invited")
        JSONObject()
    }
    on("group_list") { j ->
        val me = peer(j.getString("uuid")).uuid
        JSONObject().put("groups", JSONArray(groups.values.filter { me in it.members }.map { it.json() }))
    }
    on("group_members") { j ->
        val (_, g) = member(j)
        JSONObject().put("members", JSONArray(g.members.mapNotNull { runCatching { profileJson(it) }.getOrNull() }))
    }
    on("group_update_about") { j ->
        val (me, g) = admin(j)
        g.about = j.getString("about")
        tell(g, me, event("GROUP_UPDATED", g, me))
        JSONObject().put("group", g.json())
    }
    on("group_remove_member") { j ->
        val (me, g) = admin(j)
        val who = j.getString("member")
        if (who == me || !g.members.remove(who)) throw Fail("not_a_member")
        push(who, event("GROUP_REMOVED", g, me))
        tell(g, me, event("GROUP_MEMBERS_CHANGED", g, me).put("left", who))
        JSONObject()
    }
    on("group_leave") { j ->
        val (me, g) = member(j)
        g.members.remove(me)
        if (g.members.isEmpty()) groups.remove(g.id)
        else if (g.admin == me) g.admin = g.members.first()
        tell(g, me, event("GROUP_MEMBERS_CHANGED", g, me).put("left", me))
        JSONObject()
    }
    on("group_delete") { j ->
        val (me, g) = admin(j)
        groups.remove(g.id)
        tell(g, me, event("GROUP_DELETED", g, me))
        JSONObject()
    }
    on("group_send") { j ->
        val (me, g) = member(j)
        val message = j.getJSONObject("message").put("from", me).put("group_id", g.id).put("group_name", g.name)
        tell(g, me, message)
        JSONObject()
    }
}
