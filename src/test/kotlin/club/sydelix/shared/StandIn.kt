package club.sydelix.shared

import club.sydelix.stubs.Backend
import club.sydelix.stubs.Peer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.fail

/**
 * The engine running as peer "ann" against the backend stand-in on a free port, with a fresh data
 * dir; the peers "bo" and "cy" are driven through the stand-in's HTTP API.
 */
abstract class StandIn {
    protected val backend = Backend().start()
    private val dir = Files.createTempDirectory("peers-chat").toFile()
    private val inbox = HashMap<String, MutableList<JSONObject>>()

    @BeforeTest
    fun engineUp() {
        System.setProperty("peers.data.dir", dir.path)
        System.setProperty("peers.server", backend.url)
        Identity.reload(); ChatStore.reload(); HistoryStore.reload(); PendingInvites.reload(); PeersClubSystems.reload()
        for ((id, name) in listOf("ann" to "Ann", "bo" to "Bo", "cy" to "Cy")) backend.peers[id] = Peer(id, name, id.uppercase())
        Identity.save("ann", "Ann", "ANN")
        ChatManager.clearAllChats()
        Engine.start()
    }

    @AfterTest
    fun engineDown() {
        Engine.stop()
        backend.stop()
        System.clearProperty("peers.server")
        System.clearProperty("peers.data.dir")
        dir.deleteRecursively()
    }

    protected fun post(action: String, json: JSONObject): JSONObject = runBlocking { PeersApi.postAt(backend.url, action, json) }

    /** [from] sends [message] to [to] on the real-time channel. */
    protected fun say(from: String, to: String, message: JSONObject) {
        post("send", JSONObject().put("from", from).put("to", to).put("message", message))
    }

    protected fun chat(id: String, text: String, name: String = "Bo") =
        JSONObject().put("type", "CHAT").put("id", id).put("text", text).put("name", name)

    /** The next message of [type] that peer [uuid] receives. */
    protected fun next(uuid: String, type: String, timeoutMs: Long = 5_000): JSONObject = until("$uuid gets $type", timeoutMs) {
        val box = inbox.getOrPut(uuid) { mutableListOf() }
        box.firstOrNull { it.optString("type") == type }?.also { box.remove(it) } ?: run {
            val got = post("poll", JSONObject().put("uuid", uuid).put("wait_ms", 200)).getJSONArray("messages")
            (0 until got.length()).forEach { box += got.getJSONObject(it) }
            null
        }
    }

    /** Whether peer [uuid] receives a message of [type] within a short while. */
    protected fun gets(uuid: String, type: String): Boolean = runCatching { next(uuid, type, 600) }.isSuccess

    protected fun <T : Any> until(what: String, timeoutMs: Long = 5_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out: $what")
    }

    protected fun check(what: String, cond: () -> Boolean) { until(what) { cond().takeIf { it } } }

    protected fun JSONArray.strings() = (0 until length()).map { getString(it) }
}
