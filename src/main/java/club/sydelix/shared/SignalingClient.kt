package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

/**
 * The real-time channel to the default system, as the stored peer: a long poll brings every
 * message for this peer (each with a "type"); [send] relays a message to another peer, in order.
 * All of it goes to the system the channel was started on, also once the default has changed.
 */
object SignalingClient {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _messages = MutableSharedFlow<JSONObject>(extraBufferCapacity = 256)
    val messages: SharedFlow<JSONObject> = _messages
    /** Requests that must reach the server in order: (system URL, action, body). */
    private val outbox = Channel<Triple<String, String, JSONObject>>(Channel.UNLIMITED)
    @Volatile private var me = ""
    @Volatile private var url = ""
    /** This connection's id: "disconnect" ends it at the server, also a poll of it that arrives late. */
    @Volatile private var session = ""
    private var job: Job? = null

    init {
        scope.launch {
            for ((to, action, body) in outbox) {
                runCatching { PeersApi.postAt(to, action, body) }.onFailure { Log.w("Signaling", "$action failed: ${it.message}") }
            }
        }
    }

    /** Connects to the default system as this device's peer there; a running connection is kept. */
    @Synchronized
    fun start() {
        val uuid = PeersClubSystems.myIdFor(null)
        if (job?.isActive == true && uuid == me) return
        job?.cancel()
        me = uuid
        val sid = UUID.randomUUID().toString().also { session = it }
        val at = PeersClubSystems.url.also { url = it }
        job = scope.launch {
            while (isActive) {
                runCatching { PeersApi.postAt(at, "poll", JSONObject().put("uuid", uuid).put("session", sid).put("wait_ms", 20_000)) }
                    .onSuccess { r ->
                        val list = r.optJSONArray("messages") ?: return@onSuccess
                        for (i in 0 until list.length()) list.optJSONObject(i)?.let { _messages.emit(it) }
                    }
                    .onFailure { if (isActive) delay(2_000) }
            }
        }
    }

    /** Disconnects; the server ends the open poll, so no message is taken by a poll nobody reads. */
    @Synchronized
    fun stop() {
        (job ?: return).cancel()
        job = null
        outbox.trySend(Triple(url, "disconnect", JSONObject().put("uuid", me).put("session", session)))
    }

    /** Tells the server whether the app window is shown (not hidden or minimized). */
    fun reportWindowVisible(visible: Boolean) = tell("window_visible", visible)

    /** Tells the server whether the heat map is open: only then it sends LOCATIONS_CHANGED. */
    fun mapVisible(visible: Boolean) = tell("map_visible", visible)

    private fun tell(action: String, visible: Boolean) {
        if (me.isNotEmpty()) outbox.trySend(Triple(url, action, JSONObject().put("uuid", me).put("visible", visible)))
    }

    /** Queues [message] for peer [to]; messages leave in the order they were sent. */
    fun send(to: String, message: JSONObject) {
        outbox.trySend(Triple(url, "send", JSONObject().put("from", me).put("to", to).put("message", message)))
    }
}
