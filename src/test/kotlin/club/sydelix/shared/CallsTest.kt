/*
 * Runs real calls between this JVM as ann and one or two CallPeerProcess children as bo and cy.
 * Ann's side is driven through CallManager and GroupCallManager and read from their states and
 * HistoryStore. Each child is told commands and awaited for the key=value lines its flows print,
 * so every step waits for the other side to reach the state it expects. The children are closed
 * after each test.
 */
package club.sydelix.shared

import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** Calls between "ann" (this JVM) and "bo"/"cy" (a JVM each); they connect inside the test's network namespace. */
class CallsTest : StandIn() {
    /**
     * Every child started by peer, closed in othersDown.
     */
    private val others = mutableListOf<CallPeerProcess>()

    private fun peer(uuid: String, name: String) =
        CallPeerProcess(uuid, name, backend.url, Files.createTempDirectory("peers-$uuid").toFile()).also { others += it }

    private fun kinds() = HistoryStore.events.value.map { it.kind }

    /**
     * Read inside Rtc.scope: with no peer given it is the 1-1 call's count, else the group call's
     * count from that peer.
     */
    private fun packets(from: String? = null) =
        runBlocking { Rtc.scope.async { if (from == null) CallManager.packetsReceived() else GroupCallManager.packetsReceived(from) }.await() }

    /** Ann calls Bo, Bo answers, and Ann adds Cy, whose call rings. */
    private fun callBoAndAddCy(bo: CallPeerProcess, cy: CallPeerProcess) {
        CallManager.startCall("bo", "Bo", video = false)
        bo.await("incoming=ann")
        bo.tell("accept")
        until("connected", 15_000) { CallManager.active.value?.takeIf { it.connected } }
        // addParticipants returns null here, and Cy's side then rings as a group call from ann.
        assertNull(CallManager.addParticipants(listOf(PeersApi.PeerProfile("cy", "Cy"))))
        cy.await("gincoming=ann")
    }

    @AfterTest
    fun othersDown() = others.forEach { it.close() }

    @Test
    fun `a call connects, carries audio both ways, and shows mute at the other side`() {
        val bo = peer("bo", "Bo")
        // Awaiting Bo's incoming=null line shows the child is up and reporting before ann calls.
        bo.await("incoming=null")
        CallManager.startCall("bo", "Bo", video = false)
        bo.await("incoming=ann")
        // Ann's outgoing call stays set while it rings.
        check("ringing out") { CallManager.outgoing.value?.peerId == "bo" }
        bo.tell("accept")
        until("connected", 15_000) { CallManager.active.value?.takeIf { it.connected } }
        bo.await("active=true")
        until("RTP in", 10_000) { packets().takeIf { it > 0 } }
        bo.tell("rtp")
        // Audio has now arrived at both ends.
        bo.await("rtp=true")

        bo.tell("mute")
        check("bo muted") { CallManager.remoteMuted.value }
        CallManager.toggleMute()
        // Ann's mute reaches Bo as remoteMuted.
        bo.await("remoteMuted=true")
        check("muted here") { CallManager.muted.value }

        CallManager.endActive()
        bo.await("active=null")
        check("ended") { CallManager.active.value == null }
        // Only the ended outgoing call is in the history.
        assertEquals(listOf(HistoryKind.AUDIO_OUT), kinds())
    }

    @Test
    fun `a declined call ends at the caller, a call given up rings no more and is missed`() {
        val bo = peer("bo", "Bo")
        val rings = mutableListOf<Boolean>()
        // Records each ring start as true and each stop as false.
        CallSounds.ring = { rings += it }
        bo.await("incoming=null")
        CallManager.startCall("bo", "Bo", video = false)
        bo.await("incoming=ann")
        bo.tell("decline")
        check("declined") { CallManager.outgoing.value == null }
        assertNull(CallManager.active.value)

        CallManager.minimized.value = true
        bo.tell("call ann Bo")
        check("ringing here") { CallManager.incoming.value?.peerId == "bo" }
        // An incoming call sets minimized back to false.
        assertFalse(CallManager.minimized.value)
        bo.tell("cancel")
        check("missed") { CallManager.incoming.value == null && HistoryKind.MISSED_AUDIO in kinds() }
        // Only the incoming call rang here: once on, and once off when Bo gave up.
        assertEquals(listOf(true, false), rings)
        // Newest first; the declined call still counts as an outgoing one.
        assertEquals(listOf(HistoryKind.MISSED_AUDIO, HistoryKind.AUDIO_OUT), kinds())
        // The hook is cleared so later tests are not recorded.
        CallSounds.ring = null
    }

    @Test
    fun `a group call connects all three, and a 1-1 call grows into one`() {
        val gid = post("group_create", JSONObject().put("uuid", "ann").put("name", "Riders").put("members", JSONArray(listOf("bo", "cy"))))
            .getInt("group_id")
        for (m in listOf("bo", "cy")) post("group_accept", JSONObject().put("uuid", m).put("group_id", gid))
        val bo = peer("bo", "Bo")
        val cy = peer("cy", "Cy")
        GroupCallManager.start(gid, "Riders", video = false)
        for (p in listOf(bo, cy)) {
            p.await("gincoming=ann")
            p.tell("gaccept")
        }
        until("both connected", 15_000) { GroupCallManager.connectedIds.value.takeIf { it == setOf("bo", "cy") } }
        bo.await("gconnected=ann,cy")
        cy.await("gconnected=ann,bo")
        until("RTP from cy", 10_000) { packets("cy").takeIf { it > 0 } }
        // With three in the call, one seat is left.
        assertEquals(1, GroupCallManager.seatsLeft())
        GroupCallManager.leaveCall()
        // At Bo's side, ann's leaving shows as Cy alone.
        bo.await("gconnected=cy")
        bo.tell("gleave")
        cy.await("gconnected=")
        check("left") { GroupCallManager.session.value == null }

        callBoAndAddCy(bo, cy)
        cy.tell("gaccept")
        cy.await("gconnected=ann,bo")
        check("cy here") { GroupCallManager.connectedIds.value == setOf("bo", "cy") }
        // The group session grown from the 1-1 call records Bo as its external peer.
        assertEquals("bo", GroupCallManager.session.value?.externalPeer)
        GroupCallManager.leaveCall()
        // Ann leaving ends Bo's 1-1 call while Bo and Cy stay connected.
        bo.await("active=null")
        cy.await("gconnected=bo")
    }

    @Test
    fun `one added who lets the call ring out is no longer rung, so the caller's call ends with the last one in it`() {
        val bo = peer("bo", "Bo")
        val cy = peer("cy", "Cy")
        bo.await("incoming=null")
        callBoAndAddCy(bo, cy)
        bo.await("gconnected=ann") // Bo's call has grown into the group call before he leaves it
        bo.tell("gleave")
        bo.await("active=null")
        // Cy's ringing stops only when the call rings out, hence the long wait.
        cy.await("gincoming=null", 60_000)
        check("ended at the caller") { GroupCallManager.session.value == null }
    }
}
