package club.sydelix.shared

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** HTTP + JSON calls to a system (backend): one action name per call, POST {url}/{action}. */
object PeersApi {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /** A peer as others see it; [name] is the name I gave a friend, [accountName] their own. */
    data class PeerProfile(
        val uuid: String,
        val name: String,
        val aboutMe: String = "",
        val imageBase64: String? = null,
        val systemName: String = "",
        val systemId: String? = null,
        val lastActiveAt: Long? = null,
        val accountName: String = name,
    )

    data class GroupProfile(
        val id: Int,
        val name: String,
        val imageBase64: String? = null,
        val adminUuid: String = "",
        val aboutUs: String = "",
        val systemId: String? = null,
    )

    /** A peer's About gallery: images (a video's cover for videos) and which of them are videos. */
    data class PeerImages(val images: List<String>, val isVideo: List<Boolean>)

    /** A venue of the heat map and how many peers are there now. */
    data class BeaconLocation(val id: Int, val occupancy: Int)

    /** Posts [json] to [url]/[action]; the reply without its "ok" flag. Throws IOException(error code). */
    suspend fun postAt(url: String, action: String, json: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val req = HttpRequest.newBuilder(URI.create(url.trimEnd('/') + "/" + action))
            .timeout(Duration.ofSeconds(60))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
            .build()
        val res = http.send(req, HttpResponse.BodyHandlers.ofString())
        val body = runCatching { JSONObject(res.body()) }.getOrElse { throw IOException("http_${res.statusCode()}") }
        if (!body.optBoolean("ok")) throw IOException(body.optString("error", "http_${res.statusCode()}"))
        body
    }

    /** [postAt] against the default system. */
    internal suspend fun call(action: String, json: JSONObject): Result<JSONObject> =
        runCatching { postAt(PeersClubSystems.url, action, json) }

    internal fun profile(o: JSONObject) = PeerProfile(
        o.getString("uuid"), o.optString("name"), o.optString("about_me"),
        o.optString("image_base64").ifEmpty { null }, lastActiveAt = o.optLong("last_active_at").takeIf { it > 0 },
        accountName = o.optString("account_name", o.optString("name")),
    )

    internal fun profiles(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { profile(a!!.getJSONObject(it)) }

    /** A fresh human check: (challenge id, nine tiles as base64 PNGs in the server's order). */
    suspend fun humanChallenge(): Result<Pair<String, List<String>>> = call("human_challenge", JSONObject()).map { r ->
        val tiles = r.getJSONArray("tiles")
        r.getString("challenge_id") to (0 until tiles.length()).map { tiles.getString(it) }
    }

    /** A new peer: (uuid, pairing code). A wrong tile fails with "human_check_failed". */
    suspend fun createPeer(
        name: String,
        rootPubKey: String?,
        deviceInfo: String?,
        humanChallengeId: String?,
        humanAnswer: Int?,
    ): Result<Pair<String, String>> = call(
        "create_peer",
        JSONObject().put("name", name).put("root_pub_key", rootPubKey).put("device_info", deviceInfo)
            .put("human_challenge_id", humanChallengeId).put("human_answer", humanAnswer),
    ).map { it.getString("uuid") to it.getString("pairing_code") }

    suspend fun getPeer(peerId: String, myId: String): Result<PeerProfile> =
        call("get_peer", JSONObject().put("uuid", peerId).put("requester", myId)).map { profile(it.getJSONObject("peer")) }

    /** [peerId]'s About gallery; empty when it cannot be fetched. */
    suspend fun peerImages(peerId: String, myId: String): PeerImages =
        call("peer_images", JSONObject().put("uuid", peerId).put("requester", myId)).map { r ->
            val a = r.getJSONArray("images")
            val items = (0 until a.length()).map { a.getJSONObject(it) }
            PeerImages(items.map { it.getString("image_base64") }, items.map { it.optBoolean("is_video") })
        }.getOrElse { PeerImages(emptyList(), emptyList()) }

    suspend fun getGroupMembers(myId: String, groupId: Int): Result<List<PeerProfile>> =
        call("group_members", JSONObject().put("uuid", myId).put("group_id", groupId)).map { profiles(it.optJSONArray("members")) }

    suspend fun reportPeer(myId: String, peerId: String, reason: String): Result<Unit> =
        call("report_peer", JSONObject().put("uuid", myId).put("peer", peerId).put("reason", reason)).map { }

    /** Deletes this account on the server. */
    suspend fun deletePeer(myId: String): Result<Unit> = call("delete_peer", JSONObject().put("uuid", myId)).map { }

    /** The venues with peers at them now; empty when they cannot be fetched. */
    suspend fun locations(myId: String): List<BeaconLocation> =
        call("locations", JSONObject().put("uuid", myId)).map { r ->
            val a = r.getJSONArray("locations")
            (0 until a.length()).map { a.getJSONObject(it).let { o -> BeaconLocation(o.getInt("id"), o.getInt("occupancy")) } }
        }.getOrElse { emptyList() }

    /** Whether I am left out of the venues' live counts. */
    suspend fun updateHideLive(myId: String, hide: Boolean): Result<Unit> =
        call("update_hide_live", JSONObject().put("uuid", myId).put("hide_live", hide)).map { }

    /** Puts a profile video (and its cover) at [position] of my gallery, or in place of the one there. */
    suspend fun addProfileVideo(myId: String, videoB64: String, coverB64: String, position: Int, replace: Boolean): Result<Unit> =
        call(
            "add_profile_video",
            JSONObject().put("uuid", myId).put("video_base64", videoB64).put("cover_base64", coverB64)
                .put("position", position).put("replace", replace),
        ).map { }

    /** The video at [orderNo] of [peerId]'s gallery as base64, or null. */
    suspend fun getAdditionalVideo(peerId: String, orderNo: Int, requesterId: String): String? =
        call("additional_video", JSONObject().put("uuid", peerId).put("order_no", orderNo).put("requester", requesterId))
            .getOrNull()?.optString("video_base64")?.ifEmpty { null }

    /** Reorders my gallery: [order] is comma-joined, item `new` is the old item `order[new]`. */
    suspend fun updateImageOrder(myId: String, order: String): Result<Unit> =
        call("update_image_order", JSONObject().put("uuid", myId).put("order", order)).map { }

    // ---- chat documents, videos and polls ----

    /** A document sent in a chat: (base64, file name). */
    suspend fun getChatDoc(docId: String?, requesterId: String): Result<Pair<String, String?>> =
        call("chat_doc", JSONObject().put("uuid", requesterId).put("doc_id", docId))
            .map { it.getString("data_base64") to it.optString("name").ifEmpty { null } }

    /** A video sent in a chat, as base64 MP4. */
    suspend fun getChatVideo(videoId: String?, requesterId: String): Result<String> =
        call("chat_video", JSONObject().put("uuid", requesterId).put("video_id", videoId)).map { it.getString("video_base64") }

    /** The cover of a chat video as base64 JPEG; null when it has none or can't be had. */
    suspend fun getChatVideoCover(videoId: String, requesterId: String): String? =
        call("chat_video_cover", JSONObject().put("uuid", requesterId).put("video_id", videoId))
            .getOrNull()?.optString("cover_base64")?.ifEmpty { null }

    /** Poll [pollId] as I see it, and whether it still exists (false: it was deleted). */
    suspend fun getPoll(myId: String, pollId: Int): Pair<PollData?, Boolean> =
        call("poll_get", JSONObject().put("uuid", myId).put("poll_id", pollId)).fold(
            { PollUpdates.parse(it.getJSONObject("poll")) to true },
            { null to (it.message != "not_found") },
        )

    /** Replaces my picks in poll [pollId] with [optionIds] (none: no vote); the poll after it, or null. */
    suspend fun answerPoll(myId: String, pollId: Int, optionIds: List<Int>): PollData? =
        call("poll_answer", JSONObject().put("uuid", myId).put("poll_id", pollId).put("option_ids", JSONArray(optionIds)))
            .getOrNull()?.let { PollUpdates.parse(it.getJSONObject("poll")) }
}
