// Stands in for the backend server (a "system"): HTTP POST {url}/{action} with a JSON body, replies
// {"ok":true,...} or {"ok":false,"error":code}; the real-time channel (send/poll); GET for map tiles.
// All state lives in memory. Each area registers its actions from its own file (PeerActions.kt, ...).
package club.sydelix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Thrown by a handler: the reply is {"ok":false,"error":code}. */
class Fail(val code: String) : Exception(code)

/** One peer as the backend keeps it. */
class Peer(val uuid: String, var name: String, val code: String) {
    var aboutMe = ""
    var hideLive = false
    var deleted = false
    /** The About gallery in shown order: {"image_base64" (a video's cover), "is_video", "video_base64"?}. */
    val images = mutableListOf<JSONObject>()
    /** Friend uuid -> the name I gave them ("" = their own). */
    val friends = linkedMapOf<String, String>()
    /** Sender uuid -> sender name, friend requests waiting for my answer. */
    val requests = linkedMapOf<String, String>()
    /** Blocked peer uuid -> until when (Long.MAX_VALUE: for good); their requests and messages are dropped. */
    val blocked = hashMapOf<String, Long>()
    var online = false
    var lastSeen = 0L
    var mapVisible = false
    var windowVisible = false
    var image: String? = null
    fun imageBase64(): String? = image
    fun blocks(uuid: String) = (blocked[uuid] ?: 0L) > System.currentTimeMillis()
}

class Backend(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private val actions = HashMap<String, (JSONObject) -> JSONObject>()
    private val gets = LinkedHashMap<String, (String) -> ByteArray?>()
    private val queues = HashMap<String, ArrayDeque<JSONObject>>()
    /** Per peer: open polls, and a count that "disconnect" raises to end the polls open before it. */
    private val polling = HashMap<String, Int>()
    private val epochs = HashMap<String, Int>()
    /** Connections ended by "disconnect": a poll of one that comes after it gets nothing. */
    private val ended = HashSet<String>()
    private val sweeper = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    /** Every handler runs holding this lock, so the state below needs no more care. */
    val lock = Object()
    val peers = LinkedHashMap<String, Peer>()
    /** Reports as received: {"uuid" (by), "peer", "reason", "at"}. */
    val reports = mutableListOf<JSONObject>()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun on(action: String, handler: (JSONObject) -> JSONObject) { actions[action] = handler }
    /** A GET handler for paths under [prefix]; returns PNG bytes or null for 404. */
    fun onGet(prefix: String, handler: (String) -> ByteArray?) { gets[prefix] = handler }

    fun peer(uuid: String?): Peer = peers[uuid]?.takeIf { !it.deleted } ?: throw Fail("unknown_peer")

    /** Queues [message] for peer [uuid] on the real-time channel. */
    fun push(uuid: String, message: JSONObject) = synchronized(lock) {
        queues.getOrPut(uuid) { ArrayDeque() }.addLast(message)
        lock.notifyAll()
    }

    /** Marks [p] online or offline and tells its friends (PRESENCE) when that changes. */
    fun setOnline(p: Peer, online: Boolean) {
        if (p.online == online) return
        p.online = online
        for (f in p.friends.keys) push(f, JSONObject().put("type", "PRESENCE").put("from", p.uuid).put("online", online))
    }

    init {
        on("send") { j ->
            val from = j.getString("from")
            val to = j.getString("to")
            if (peers[to]?.blocks(from) == true) return@on JSONObject()
            push(to, JSONObject(j.getJSONObject("message").toString()).put("from", from))
            JSONObject()
        }
        on("poll") { j ->
            val uuid = j.getString("uuid")
            if (j.optString("session") in ended) return@on JSONObject().put("messages", JSONArray())
            val until = System.currentTimeMillis() + j.optLong("wait_ms", 20_000).coerceIn(0, 30_000)
            val q = queues.getOrPut(uuid) { ArrayDeque() }
            val epoch = epochs[uuid] ?: 0
            val p = peers[uuid]?.takeIf { !it.deleted }
            p?.let { setOnline(it, true) }
            polling[uuid] = (polling[uuid] ?: 0) + 1
            try {
                while (q.isEmpty() && System.currentTimeMillis() < until && epoch == (epochs[uuid] ?: 0))
                    lock.wait((until - System.currentTimeMillis()).coerceAtLeast(1))
            } finally {
                polling[uuid] = polling.getValue(uuid) - 1
                p?.lastSeen = System.currentTimeMillis()
            }
            val out = JSONArray()
            while (q.isNotEmpty() && epoch == (epochs[uuid] ?: 0)) out.put(q.removeFirst())
            JSONObject().put("messages", out)
        }
        on("disconnect") { j ->
            val uuid = j.getString("uuid")
            epochs[uuid] = (epochs[uuid] ?: 0) + 1
            j.optString("session").takeIf { it.isNotEmpty() }?.let { ended += it }
            lock.notifyAll()
            peers[uuid]?.let { setOnline(it, false) }
            JSONObject()
        }
        peerActions()
        chatActions()
        groupActions()
        server.createContext("/") { ex -> pool.execute { handle(ex) } }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET") {
                val bytes = gets.entries.firstOrNull { path.startsWith(it.key) }?.value?.invoke(path)
                if (bytes == null) ex.sendResponseHeaders(404, -1)
                else {
                    ex.responseHeaders.add("Content-Type", "image/png")
                    ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes)
                }
                return
            }
            val body = ex.requestBody.readBytes().decodeToString()
            val handler = actions[path.trimStart('/')]
            val reply = try {
                if (handler == null) throw Fail("unknown_action")
                val j = if (body.isBlank()) JSONObject() else JSONObject(body)
                synchronized(lock) { handler(j) }.put("ok", true)
            } catch (f: Fail) {
                JSONObject().put("ok", false).put("error", f.code)
            } catch (e: Exception) {
                JSONObject().put("ok", false).put("error", "bad_request: ${e.message}")
            }
            val bytes = reply.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } catch (_: java.io.IOException) {
            // The client went away, or the server is stopping.
        } finally {
            ex.close()
        }
    }

    fun start(): Backend {
        server.start()
        // A peer that has not polled for a while (the app quit without a word) goes offline.
        sweeper.scheduleWithFixedDelay({
            synchronized(lock) {
                val quiet = System.currentTimeMillis() - 15_000
                peers.values.filter { it.online && (polling[it.uuid] ?: 0) == 0 && it.lastSeen < quiet }.forEach { setOnline(it, false) }
            }
        }, 5, 5, TimeUnit.SECONDS)
        return this
    }

    fun stop() { server.stop(0); pool.shutdownNow(); sweeper.shutdownNow() }
}

fun main(args: Array<String>) {
    val b = Backend(args.getOrNull(0)?.toInt() ?: 8787).start()
    println("Backend stand-in at ${b.url}")
}
