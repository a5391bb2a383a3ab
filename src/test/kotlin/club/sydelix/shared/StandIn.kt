package club.sydelix.shared

import club.sydelix.stubs.Backend
import club.sydelix.stubs.Peer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.fail

/** The backend stand-in on a free port and a fresh data dir, with every local store read from it. */
abstract class StandInBackend {
    protected val backend = Backend().start()
    protected val dir: File = Files.createTempDirectory("peers-data").toFile()

    @BeforeTest
    fun freshData() {
        System.setProperty("peers.data.dir", dir.path)
        System.setProperty("peers.server", backend.url)
        Identity.reload(); ChatStore.reload(); HistoryStore.reload(); PendingInvites.reload(); PeersClubSystems.reload()
    }

    @AfterTest
    fun backendDown() {
        Engine.stop()
        backend.stop()
        System.clearProperty("peers.server")
        System.clearProperty("peers.data.dir")
        dir.deleteRecursively()
    }

    /** What another peer's app would post. */
    protected fun post(action: String, json: JSONObject): JSONObject = runBlocking { PeersApi.postAt(backend.url, action, json) }
}

/**
 * The engine running as peer "ann" against the backend stand-in, with a fresh data dir; the peers
 * "bo" and "cy" are driven through the stand-in's HTTP API.
 */
abstract class StandIn : StandInBackend() {
    private val inbox = HashMap<String, MutableList<JSONObject>>()

    @BeforeTest
    fun engineUp() {
        for ((id, name) in listOf("ann" to "Ann", "bo" to "Bo", "cy" to "Cy")) backend.peers[id] = Peer(id, name, id.uppercase())
        Identity.save("ann", "Ann", "ANN")
        AppFocus.setForeground(true)
        ChatManager.clearAllChats()
        Engine.start()
    }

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
