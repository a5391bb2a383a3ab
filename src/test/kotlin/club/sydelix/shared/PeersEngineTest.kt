/*
 * Runs identity creation, device linking, systems and friends through Engine, FriendManager,
 * DeviceLink and PeersApi against a Backend. post acts for other peers' apps. Remote peers are
 * created with phone_answer, which returns their uuid and pairing code. runAs makes this device
 * one such peer and waits for its first friend list. Results come asynchronously, so they are
 * awaited with StateFlow.await or waitFor, both bounded at 5 s.
 */
package club.sydelix.shared

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import club.sydelix.stubs.Backend
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** Identity, linking and friends through the engine against the backend stand-in. */
class PeersEngineTest : StandInBackend() {
    /** A peer whose phone answered a link code: (uuid, pairing code). */
    private fun phonePeer(name: String) = post("phone_answer", JSONObject().put("code", "C-$name").put("name", name))
        .let { it.getString("uuid") to it.getString("pairing_code") }

    /** [uuid]'s friends (uuid -> shown name) and open requests, as the server has them. */
    private fun listsOf(uuid: String) = post("friends", JSONObject().put("uuid", uuid)).let { r ->
        fun namesById(key: String) = r.getJSONArray(key).let { a -> (0 until a.length()).associate { a.getJSONObject(it).run { getString("uuid") to getString("name") } } }
        // The first map is friends and the second is open requests, both uuid to name.
        namesById("friends") to namesById("requests")
    }

    /**
     * Waits until the value meets cond. After 5 s it fails and reports the last value seen.
     */
    private fun <T> StateFlow<T>.await(cond: (T) -> Boolean): T =
        runBlocking { withTimeoutOrNull(5_000) { first(cond) } } ?: fail("still $value")
    /**
     * Checks every 20 ms; withTimeout throws after 5 s.
     */
    private fun waitFor(cond: () -> Boolean) = runBlocking { withTimeout(5_000) { while (!cond()) delay(20) } }

    /** The pear is the yellow-green tile. */
    private fun pearOf(tiles: List<String>) = tiles.indexOfFirst {
        // The alpha byte is masked off before the colour is compared. The result is the tile's
        // index, or -1 if no tile matches.
        ImageIO.read(Base64.getDecoder().decode(it).inputStream()).getRGB(48, 62) and 0xFFFFFF == 0xBEC83C
    }

    /** This device runs as a new peer [name]; returns its uuid. */
    private fun runAs(name: String): String {
        val (uuid, code) = phonePeer(name)
        // The identity is saved before Engine.start(). Waiting for loadedOnce means the friend
        // state has loaded before the test goes on.
        Identity.save(uuid, name, code)
        Engine.start()
        FriendManager.loadedOnce.await { it }
        return uuid
    }

    @Test
    fun `a test identity needs the pear, and a challenge is answered once`() = runBlocking {
        val (id, tiles) = PeersApi.humanChallenge().getOrThrow()
        assertEquals(9, tiles.size)
        val pear = pearOf(tiles)
        // The wrong tile fails; (pear + 1) % 9 wraps 8 to 0. The right tile then fails too,
        // because this challenge was already answered.
        assertEquals("human_check_failed", PeersApi.createPeer("Ann", null, null, id, (pear + 1) % 9).exceptionOrNull()?.message)
        assertEquals("human_check_failed", PeersApi.createPeer("Ann", null, null, id, pear).exceptionOrNull()?.message)

        val (id2, tiles2) = PeersApi.humanChallenge().getOrThrow()
        // A fresh challenge answered correctly creates the peer with a six-character pairing code.
        val (uuid, code) = PeersApi.createPeer("Ann", null, null, id2, pearOf(tiles2)).getOrThrow()
        assertEquals(6, code.length)
        assertEquals("Ann", PeersApi.getPeer(uuid, uuid).getOrThrow().name)
    }

    @Test
    fun `linking through the phone stores its identity`() = runBlocking {
        val s = DeviceLink.newSession()
        // poll returns null until the phone answers, then the link data once, then null again.
        assertNull(DeviceLink.poll(s).getOrThrow())
        post("phone_answer", JSONObject().put("code", s.code).put("name", "Bob"))
        DeviceLink.apply(assertNotNull(DeviceLink.poll(s).getOrThrow()))
        assertTrue(Identity.hasProfile())
        assertEquals("Bob", Identity.name())
        assertNull(DeviceLink.poll(s).getOrThrow())
    }

    @Test
    fun `linking brings the phone's other system, and a switch moves friends and messages there and back`() {
        val other = Backend().start()
        try {
            fun there(action: String, json: JSONObject) = runBlocking { PeersApi.postAt(other.url, action, json) }
            // Creates peer name, who sends a request with me's code; me then accepts it.
            fun befriend(on: (String, JSONObject) -> JSONObject, me: String, myCode: String, name: String): String {
                val p = on("phone_answer", JSONObject().put("code", "C-$name").put("name", name)).getString("uuid")
                on("friend_request", JSONObject().put("uuid", p).put("code", myCode))
                on("friend_accept", JSONObject().put("uuid", me).put("peer", p))
                return p
            }
            val annThere = there("phone_answer", JSONObject().put("code", "C-Ann").put("name", "Ann"))
            val s = DeviceLink.newSession()
            // The phone's answer lists s2 with ann's id there. apply adds that system after the
            // main one.
            post("phone_answer", JSONObject().put("code", s.code).put("name", "Ann").put("systems", JSONArray(listOf(JSONObject()
                .put("id", "s2").put("name", "Other").put("url", other.url).put("color_hex", "#00AA00").put("my_id", annThere.getString("uuid"))))))
            DeviceLink.apply(assertNotNull(runBlocking { DeviceLink.poll(s) }.getOrThrow()))
            assertEquals(listOf(PeersClubSystems.MAIN_ID, "s2"), PeersClubSystems.all().map { it.id })
            val bob = befriend(::post, Identity.peerId(), Identity.pairingCode(), "Bob")
            val cy = befriend(::there, annThere.getString("uuid"), annThere.getString("pairing_code"), "Cy")
            Engine.start()
            FriendManager.friends.await { l -> l.map { it.uuid } == listOf(bob) }

            // Switching the default swaps the friend list, and messages sent on that system are
            // stored.
            PeersClubSystems.setDefault("s2")
            FriendManager.friends.await { l -> l.map { it.uuid } == listOf(cy) }
            there("send", JSONObject().put("from", cy).put("to", annThere.getString("uuid")).put("message", JSONObject().put("type", "CHAT").put("id", "c1").put("text", "on Other")))
            waitFor { ChatStore.load(cy).any { it.text == "on Other" } }

            PeersClubSystems.setDefault(PeersClubSystems.MAIN_ID)
            FriendManager.friends.await { l -> l.map { it.uuid } == listOf(bob) }
            post("send", JSONObject().put("from", bob).put("to", Identity.peerId()).put("message", JSONObject().put("type", "CHAT").put("id", "b1").put("text", "on main")))
            waitFor { ChatStore.load(bob).any { it.text == "on main" } }
        } finally {
            other.stop()
        }
    }

    @Test
    fun `with Open to new Peers off, a stranger's request and first message don't arrive`() {
        val me = runAs("Ann")
        val (cy, _) = phonePeer("Cy")
        // The setting is turned off on the default system before the stranger's request and
        // message arrive.
        PeersClubSystems.setOpenToNew(PeersClubSystems.default(), false)
        post("friend_request", JSONObject().put("uuid", cy).put("code", Identity.pairingCode()))
        post("send", JSONObject().put("from", cy).put("to", me).put("message", JSONObject().put("type", "CHAT").put("id", "c1").put("text", "hi")))
        FriendManager.refresh()
        // Absence cannot be awaited, so the test sleeps 600 ms and then checks that nothing came.
        Thread.sleep(600)
        assertTrue(FriendManager.incomingChatRequests.value.isEmpty() && ChatManager.incoming.value == null && ChatStore.load(cy).isEmpty())
    }

    @Test
    fun `friend requests by code both ways, and presence`() {
        val me = runAs("Ann")
        val (bob, bobCode) = phonePeer("Bob")
        // ann's request by code shows in Bob's requests. After Bob accepts, he appears in ann's
        // friends.
        FriendManager.sendRequestByCode(bobCode)
        waitFor { me in listsOf(bob).second }
        post("friend_accept", JSONObject().put("uuid", bob).put("peer", me))
        FriendManager.friends.await { l -> l.any { it.uuid == bob } }

        val (cy, _) = phonePeer("Cy")
        post("friend_request", JSONObject().put("uuid", cy).put("code", Identity.pairingCode()))
        FriendManager.incomingChatRequests.await { it[cy] == "Cy" }
        // Cy's request shows as a card in his chat. Accepting removes it, and the server then
        // lists ann as Cy's friend.
        assertTrue(ChatStore.load(cy).single().friendRequest, "the request shows as a card in Cy's chat")
        FriendManager.acceptChatRequest(cy, "Cy")
        FriendManager.friends.await { l -> l.any { it.uuid == cy } }
        assertTrue(ChatStore.load(cy).none { it.friendRequest })
        assertEquals(setOf(me), listsOf(cy).first.keys)

        // Bob's app opens its channel, then closes it.
        post("poll", JSONObject().put("uuid", bob).put("wait_ms", 0))
        // Bob's poll marks him online and disconnect takes him off again.
        FriendManager.onlineIds.await { bob in it }
        post("disconnect", JSONObject().put("uuid", bob))
        FriendManager.onlineIds.await { bob !in it }
    }

    @Test
    fun `a declined request may come again, a blocked one does not`() {
        val me = runAs("Ann")
        val (dan, _) = phonePeer("Dan")
        val ask = JSONObject().put("uuid", dan).put("code", Identity.pairingCode())
        post("friend_request", ask)
        FriendManager.incomingChatRequests.await { dan in it }
        // Declining clears the request locally and on the server, so Dan may ask again.
        FriendManager.declineChatRequest(dan, "Dan")
        assertTrue(FriendManager.incomingChatRequests.value.isEmpty())
        waitFor { listsOf(me).second.isEmpty() }

        post("friend_request", ask)
        FriendManager.incomingChatRequests.await { dan in it }
        // A block, even with permanent false, stops the repeated request and leaves no friendship
        // on either side.
        FriendManager.blockChatRequest(dan, "Dan", permanent = false)
        waitFor { listsOf(me).second.isEmpty() }
        post("friend_request", ask)
        assertTrue(listsOf(me).second.isEmpty())
        assertTrue(listsOf(dan).first.isEmpty())
    }

    @Test
    fun `rename, unfriend, report and account deletion`() = runBlocking {
        val me = runAs("Ann")
        val (bob, _) = phonePeer("Bob")
        post("friend_request", JSONObject().put("uuid", bob).put("code", Identity.pairingCode()))
        FriendManager.incomingChatRequests.await { bob in it }
        FriendManager.acceptChatRequest(bob, "Bob")
        FriendManager.friends.await { l -> l.any { it.uuid == bob } }

        // The rename is local at once and reaches the server. An empty name falls back to Bob's
        // own name.
        FriendManager.setFriendName(bob, "Bobby")
        assertEquals("Bobby", FriendManager.friends.value.single().name)
        waitFor { listsOf(me).first[bob] == "Bobby" }
        FriendManager.setFriendName(bob, "")
        assertEquals("Bob", FriendManager.friends.value.single().name)

        FriendManager.unfriend(bob)
        assertTrue(FriendManager.friends.value.isEmpty())
        waitFor { listsOf(bob).first.isEmpty() }

        // The report is stored. An unknown target gives unknown_peer.
        assertTrue(PeersApi.reportPeer(me, bob, "spam").isSuccess)
        assertEquals("spam", backend.reports.single().getString("reason"))
        assertEquals("unknown_peer", PeersApi.reportPeer(me, "nobody", "spam").exceptionOrNull()?.message)

        // Deletion makes ann unknown to the server, so a second deletion fails.
        assertTrue(PeersApi.deletePeer(me).isSuccess)
        assertEquals("unknown_peer", PeersApi.getPeer(me, bob).exceptionOrNull()?.message)
        assertFalse(PeersApi.deletePeer(me).isSuccess)
    }
}
