// Stands in for the backend's peer side (see Backend.kt): the human check (nine tiles, one of them
// the pear; the answer is the pear's index), peers and their profiles, About galleries with profile
// videos, device-link codes and the phone that answers one (action "phone_answer"), friend requests
// by pairing code, friends, reports, account deletion, venue occupancy for the heat map, the city
// look-up and map tiles (plain placeholder PNGs at GET /tiles/{z}/{x}/{y}.png).
package club.sydelix.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

private const val BLOCK_MS = 30L * 24 * 3600 * 1000

/** City name -> (lat, lon), for the map's city look-up. */
private val cities = mapOf(
    "Amsterdam" to (52.3676 to 4.9041), "Barcelona" to (41.3874 to 2.1686), "Berlin" to (52.5200 to 13.4050),
    "Kyiv" to (50.4501 to 30.5234), "Lisbon" to (38.7223 to -9.1393), "London" to (51.5072 to -0.1276),
    "Madrid" to (40.4168 to -3.7038), "Milan" to (45.4642 to 9.1900), "New York" to (40.7128 to -74.0060),
    "Paris" to (48.8566 to 2.3522), "Prague" to (50.0755 to 14.4378), "Rome" to (41.9028 to 12.4964),
    "Tokyo" to (35.6762 to 139.6503), "Vienna" to (48.2082 to 16.3738), "Warsaw" to (52.2297 to 21.0122),
)

private fun png(img: BufferedImage): ByteArray = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()

/** A 96×96 tile of the human check: the pear, or one of eight other fruits ([kind] 1..8). */
private fun fruit(kind: Int): String {
    val img = BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB)
    val g = img.graphics as Graphics2D
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    fun c(r: Int, gr: Int, b: Int) { g.color = Color(r, gr, b) }
    when (kind) {
        0 -> { c(190, 200, 60); g.fillOval(34, 18, 28, 32); g.fillOval(22, 38, 52, 48); c(110, 70, 30); g.fillRect(46, 8, 4, 14) }
        1 -> { c(200, 30, 40); g.fillOval(18, 24, 60, 58); c(110, 70, 30); g.fillRect(46, 12, 4, 16) }
        2 -> { c(245, 140, 20); g.fillOval(16, 16, 64, 64) }
        3 -> { c(240, 220, 50); g.stroke = BasicStroke(14f); g.drawArc(10, 0, 76, 76, 200, 140) }
        4 -> { c(110, 40, 140); for (i in 0 until 6) g.fillOval(24 + (i % 3) * 16 - (i / 3) * -8, 20 + (i / 3) * 16 + (i % 3) * 4, 20, 20) }
        5 -> { c(190, 20, 40); g.fillOval(18, 50, 26, 26); g.fillOval(50, 54, 26, 26); c(60, 120, 40); g.drawLine(31, 50, 50, 14); g.drawLine(63, 54, 50, 14) }
        6 -> { c(250, 240, 90); g.fillOval(12, 28, 72, 44) }
        7 -> { c(220, 30, 50); g.fillPolygon(intArrayOf(20, 76, 48), intArrayOf(30, 30, 84), 3); c(60, 140, 40); g.fillRect(30, 20, 36, 10) }
        else -> { c(90, 40, 110); g.fillOval(20, 20, 56, 60) }
    }
    g.dispose()
    return Base64.getEncoder().encodeToString(png(img))
}

internal fun Backend.peerActions() {
    val challenges = HashMap<String, Int>()
    val links = HashMap<String, String>()
    /** Link code -> the other systems the phone answered it with. */
    val linkSystems = HashMap<String, JSONArray>()
    /** Peer uuid -> the venue the peer is at. */
    val at = HashMap<String, Int>()
    val tile: ByteArray by lazy {
        val img = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        val g = img.graphics
        g.color = Color(232, 229, 223); g.fillRect(0, 0, 256, 256)
        g.color = Color(210, 206, 198); g.drawRect(0, 0, 255, 255)
        g.dispose()
        png(img)
    }

    fun newPeer(name: String): Peer {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = (1..6).map { alphabet.random() }.joinToString("") while (peers.values.any { it.code == code })
        return Peer(UUID.randomUUID().toString(), name, code).also { peers[it.uuid] = it }
    }
    fun other(j: JSONObject) = peer(j.getString("peer"))
    fun profile(p: Peer, shownName: String = p.name) = JSONObject().put("uuid", p.uuid).put("name", shownName)
        .put("account_name", p.name).put("about_me", p.aboutMe).put("image_base64", p.image ?: JSONObject.NULL)
        .put("last_active_at", p.lastSeen)
    fun Peer.tellFriends(type: String) = friends.keys.forEach { push(it, JSONObject().put("type", type).put("from", uuid)) }
    fun befriend(a: Peer, b: Peer) {
        a.requests.remove(b.uuid); b.requests.remove(a.uuid)
        a.friends.putIfAbsent(b.uuid, ""); b.friends.putIfAbsent(a.uuid, "")
    }
    fun unfriend(a: Peer, b: Peer) {
        a.friends.remove(b.uuid); b.friends.remove(a.uuid)
        push(b.uuid, JSONObject().put("type", "FRIEND_REMOVED").put("from", a.uuid))
    }
    fun occupancy(): Map<Int, Int> =
        at.filterKeys { peers[it]?.let { p -> !p.deleted && !p.hideLive } == true }.values.groupingBy { it }.eachCount()
    fun locations(o: Map<Int, Int>) = JSONArray(o.map { (id, n) -> JSONObject().put("id", id).put("occupancy", n) })
    /** Runs [change]; then tells the peers with the map open: LOCATIONS_CHANGED when venues came or went, else the new counts. */
    fun venues(change: () -> Unit) {
        val before = occupancy()
        change()
        val after = occupancy()
        if (after == before) return
        val msg = if (after.keys != before.keys) JSONObject().put("type", "LOCATIONS_CHANGED")
        else JSONObject().put("type", "OCCUPANCY").put("locations", locations(after.filter { before[it.key] != it.value }))
        peers.values.filter { it.mapVisible && !it.deleted }.forEach { push(it.uuid, msg) }
    }

    // ---- identity ----
    on("human_challenge") {
        val id = UUID.randomUUID().toString()
        val kinds = (listOf(0) + (1..8)).shuffled()
        challenges[id] = kinds.indexOf(0)
        JSONObject().put("challenge_id", id).put("tiles", JSONArray(kinds.map { fruit(it) }))
    }
    on("create_peer") { j ->
        // A challenge is answered once, right or wrong.
        val pear = challenges.remove(j.optString("human_challenge_id"))
        if (pear == null || !j.has("human_answer") || j.optInt("human_answer", -1) != pear) throw Fail("human_check_failed")
        val p = newPeer(j.getString("name"))
        JSONObject().put("uuid", p.uuid).put("pairing_code", p.code)
    }
    on("link_poll") { j ->
        val code = j.getString("code")
        val p = links.remove(code)?.let { peers[it] }
        JSONObject().put("identity", p?.let { profile(it).put("pairing_code", it.code).put("systems", linkSystems.remove(code) ?: JSONArray()) } ?: JSONObject.NULL)
    }
    // The phone: it scanned link code "code" and answers it with its identity, named "name", and the
    // other systems it is on ("systems": [{id, name, url, color_hex, my_id}]).
    on("phone_answer") { j ->
        val p = newPeer(j.getString("name"))
        p.aboutMe = j.optString("about_me")
        p.image = j.optString("image_base64").ifEmpty { null }
        links[j.getString("code")] = p.uuid
        j.optJSONArray("systems")?.let { linkSystems[j.getString("code")] = it }
        JSONObject().put("uuid", p.uuid).put("pairing_code", p.code)
    }
    on("delete_peer") { j ->
        val me = peer(j.getString("uuid"))
        venues { me.deleted = true; at.remove(me.uuid) }
        me.friends.keys.mapNotNull { peers[it] }.forEach { unfriend(me, it) }
        peers.values.forEach { it.requests.remove(me.uuid) }
        JSONObject()
    }

    // ---- profiles ----
    on("get_peer") { j -> JSONObject().put("peer", profile(peer(j.getString("uuid")))) }
    on("update_peer_name") { j -> peer(j.getString("uuid")).apply { name = j.getString("name"); tellFriends("PROFILE_UPDATED") }; JSONObject() }
    on("update_peer_about_me") { j -> peer(j.getString("uuid")).apply { aboutMe = j.getString("about_me"); tellFriends("PROFILE_UPDATED") }; JSONObject() }
    on("peer_images") { j ->
        JSONObject().put("images", JSONArray(peer(j.getString("uuid")).images.map {
            JSONObject().put("image_base64", it.getString("image_base64")).put("is_video", it.optBoolean("is_video"))
        }))
    }
    on("update_peer_image") { j -> peer(j.getString("uuid")).apply { image = j.getString("image_base64"); tellFriends("PROFILE_UPDATED") }; JSONObject() }
    on("add_profile_image") { j -> place(j, JSONObject().put("image_base64", j.getString("image_base64")).put("is_video", false)) }
    on("add_profile_video") { j ->
        place(j, JSONObject().put("image_base64", j.getString("cover_base64")).put("is_video", true)
            .put("video_base64", j.getString("video_base64")))
    }
    on("additional_video") { j ->
        val item = peer(j.getString("uuid")).images.getOrNull(j.getInt("order_no"))
        JSONObject().put("video_base64", item?.optString("video_base64")?.ifEmpty { null } ?: throw Fail("not_found"))
    }
    on("update_image_order") { j ->
        val images = peer(j.getString("uuid")).images
        val perm = j.getString("order").split(",").filter { it.isNotBlank() }.map { it.trim().toInt() }
        if (perm.sorted() != images.indices.toList()) throw Fail("bad_order")
        val old = images.toList()
        perm.forEachIndexed { new, o -> images[new] = old[o] }
        JSONObject()
    }
    on("report_peer") { j ->
        val me = peer(j.getString("uuid"))
        reports += JSONObject().put("uuid", me.uuid).put("peer", other(j).uuid).put("reason", j.getString("reason"))
            .put("at", System.currentTimeMillis())
        JSONObject()
    }

    // ---- friends ----
    on("friends") { j ->
        val me = peer(j.getString("uuid"))
        val friends = me.friends.mapNotNull { (id, given) ->
            peers[id]?.takeIf { !it.deleted }?.let { profile(it, given.ifEmpty { it.name }).put("online", it.online) }
        }
        JSONObject().put("friends", JSONArray(friends))
            .put("requests", JSONArray(me.requests.map { (id, n) -> JSONObject().put("uuid", id).put("name", n) }))
    }
    on("friend_request") { j ->
        val me = peer(j.getString("uuid"))
        val code = j.getString("code").trim().uppercase()
        val to = peers.values.firstOrNull { it.code == code && !it.deleted } ?: throw Fail("unknown_code")
        if (to == me) throw Fail("own_code")
        if (to.uuid in me.friends) throw Fail("already_friends")
        when {
            to.blocks(me.uuid) -> {}
            me.uuid in to.requests -> {}
            to.uuid in me.requests -> {
                // Both asked: that is a yes on both sides.
                befriend(me, to)
                push(to.uuid, JSONObject().put("type", "FRIEND_ACCEPTED").put("from", me.uuid).put("name", me.name))
            }
            else -> {
                to.requests[me.uuid] = me.name
                push(to.uuid, JSONObject().put("type", "FRIEND_REQUEST").put("from", me.uuid).put("name", me.name))
            }
        }
        JSONObject()
    }
    on("friend_accept") { j ->
        val me = peer(j.getString("uuid"))
        val from = other(j)
        if (me.requests.remove(from.uuid) == null) throw Fail("no_request")
        befriend(me, from)
        push(from.uuid, JSONObject().put("type", "FRIEND_ACCEPTED").put("from", me.uuid).put("name", me.name))
        JSONObject()
    }
    on("friend_decline") { j -> peer(j.getString("uuid")).requests.remove(j.getString("peer")); JSONObject() }
    on("friend_block") { j ->
        val me = peer(j.getString("uuid"))
        val who = j.getString("peer")
        me.requests.remove(who)
        me.blocked[who] = if (j.optBoolean("permanent")) Long.MAX_VALUE else System.currentTimeMillis() + BLOCK_MS
        JSONObject()
    }
    on("set_friend_name") { j ->
        val me = peer(j.getString("uuid"))
        val who = j.getString("peer")
        if (who !in me.friends) throw Fail("not_friends")
        me.friends[who] = j.getString("name")
        JSONObject()
    }
    on("unfriend") { j -> unfriend(peer(j.getString("uuid")), other(j)); JSONObject() }
    on("window_visible") { j -> peer(j.getString("uuid")).windowVisible = j.getBoolean("visible"); JSONObject() }

    // ---- heat map ----
    on("map_visible") { j ->
        val me = peer(j.getString("uuid"))
        me.mapVisible = j.getBoolean("visible")
        if (me.mapVisible) push(me.uuid, JSONObject().put("type", "LOCATIONS_CHANGED"))
        JSONObject()
    }
    on("locations") { j -> peer(j.getString("uuid")); JSONObject().put("locations", locations(occupancy())) }
    on("update_hide_live") { j -> val me = peer(j.getString("uuid")); venues { me.hideLive = j.getBoolean("hide_live") }; JSONObject() }
    // The phone: its peer is now at venue "venue_id" (none: it left).
    on("check_in") { j ->
        val me = peer(j.getString("uuid"))
        venues { if (j.has("venue_id")) at[me.uuid] = j.getInt("venue_id") else at.remove(me.uuid) }
        JSONObject()
    }
    on("find_city") { j ->
        val q = j.getString("query").trim().lowercase()
        val (name, ll) = cities.entries.firstOrNull { it.key.lowercase() == q }?.toPair()
            ?: cities.entries.firstOrNull { q.isNotEmpty() && it.key.lowercase().startsWith(q) }?.toPair()
            ?: throw Fail("not_found")
        JSONObject().put("name", name).put("lat", ll.first).put("lon", ll.second)
    }
    onGet("/tiles/") { path -> if (Regex("/tiles/\\d+/\\d+/\\d+\\.png").matches(path)) tile else null }
}

/** Puts a gallery [item] of peer `uuid` at `position`, in place of the one there when `replace`. */
private fun Backend.place(j: JSONObject, item: JSONObject): JSONObject {
    val images = peer(j.getString("uuid")).images
    val pos = j.getInt("position")
    if (j.optBoolean("replace")) {
        if (pos !in images.indices) throw Fail("bad_position")
        images[pos] = item
    } else images.add(pos.coerceIn(0, images.size), item)
    return JSONObject()
}
