// Stands in for the backend's chat storage (see Backend.kt): documents and videos with their covers
// (for any peer that has the id, as forwards pass them on); polls, seen by their sender and the peers
// and groups they were sent to; votes, with a POLL_UPDATED push (the poll as that peer sees it) to
// everyone else who can see the poll.
// The messages themselves travel on the real-time channel ("send", and "group_send" in GroupActions.kt).
package club.sydelix.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Who may see a poll: its sender, the peers and the members of the groups it went to. */
private class Audience(val owner: String, val peers: Set<String>, val groupIds: Set<Int>)

private class Poll(val id: Int, val question: String, val options: List<String>, val multiple: Boolean, val audience: Audience) {
    /** Voter uuid -> the option ids they picked. */
    val picks = linkedMapOf<String, Set<Int>>()
}

internal fun Backend.chatActions() {
    val docs = HashMap<String, JSONObject>()
    val videos = HashMap<String, JSONObject>()
    val polls = HashMap<Int, Poll>()

    fun audience(j: JSONObject): Audience {
        val to = j.optJSONArray("to") ?: JSONArray()
        val gs = j.optJSONArray("groups") ?: JSONArray()
        return Audience(peer(j.getString("uuid")).uuid, (0 until to.length()).map { to.getString(it) }.toSet(),
            (0 until gs.length()).map { gs.getInt(it) }.toSet())
    }
    fun Audience.all(): Set<String> = setOf(owner) + peers + groupIds.flatMap { groups[it]?.members.orEmpty() }
    fun read(store: Map<String, JSONObject>, j: JSONObject, key: String): JSONObject {
        peer(j.getString("uuid"))
        return store[j.getString(key)] ?: throw Fail("not_found")
    }
    fun Poll.view(me: String): JSONObject {
        val opts = JSONArray()
        options.forEachIndexed { i, text ->
            val voters = picks.filterValues { i in it }.keys
            opts.put(JSONObject().put("id", i).put("text", text).put("votes", voters.size).put("mine", me in voters)
                .put("voters", JSONArray(voters.map { JSONObject().put("uuid", it).put("name", peers[it]?.name.orEmpty()) })))
        }
        return JSONObject().put("id", id).put("question", question).put("multiple_answers", multiple)
            .put("total_voters", picks.size).put("options", opts)
    }
    fun poll(j: JSONObject): Poll {
        val p = polls[j.getInt("poll_id")] ?: throw Fail("not_found")
        if (j.getString("uuid") !in p.audience.all()) throw Fail("forbidden")
        return p
    }

    on("chat_doc_put") { j ->
        val id = UUID.randomUUID().toString()
        peer(j.getString("uuid"))
        docs[id] = JSONObject().put("data_base64", j.getString("data_base64")).put("name", j.optString("name"))
        JSONObject().put("doc_id", id)
    }
    on("chat_doc") { j -> JSONObject(read(docs, j, "doc_id").toString()) }
    on("chat_video_put") { j ->
        val id = UUID.randomUUID().toString()
        peer(j.getString("uuid"))
        videos[id] = JSONObject().put("video_base64", j.getString("video_base64"))
            .put("cover_base64", j.optString("cover_base64").ifEmpty { null })
        JSONObject().put("video_id", id)
    }
    on("chat_video") { j -> JSONObject().put("video_base64", read(videos, j, "video_id").getString("video_base64")) }
    on("chat_video_cover") { j -> JSONObject().put("cover_base64", read(videos, j, "video_id").opt("cover_base64")) }

    on("poll_create") { j ->
        val opts = j.getJSONArray("options").let { a -> (0 until a.length()).map { a.getString(it) } }
        if (j.getString("question").isBlank() || opts.size < 2) throw Fail("bad_poll")
        val p = Poll((polls.keys.maxOrNull() ?: 0) + 1, j.getString("question"), opts, j.optBoolean("multiple_answers"), audience(j))
        polls[p.id] = p
        JSONObject().put("poll_id", p.id)
    }
    on("poll_get") { j -> JSONObject().put("poll", poll(j).view(j.getString("uuid"))) }
    on("poll_answer") { j ->
        val p = poll(j)
        val me = j.getString("uuid")
        val ids = j.getJSONArray("option_ids").let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() }
        if (ids.any { it !in p.options.indices }) throw Fail("unknown_option")
        if (ids.size > 1 && !p.multiple) throw Fail("single_answer")
        if (ids.isEmpty()) p.picks.remove(me) else p.picks[me] = ids
        (p.audience.all() - me).forEach { push(it, JSONObject().put("type", "POLL_UPDATED").put("poll_id", p.id).put("poll", p.view(it))) }
        JSONObject().put("poll", p.view(me))
    }
    on("poll_delete") { j ->
        val p = poll(j)
        if (p.audience.owner != j.getString("uuid")) throw Fail("forbidden")
        polls.remove(p.id)
        (p.audience.all() - p.audience.owner).forEach { push(it, JSONObject().put("type", "POLL_UPDATED").put("poll_id", p.id)) }
        JSONObject()
    }
}
