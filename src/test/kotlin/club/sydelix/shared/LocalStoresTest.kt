/*
 * Checks the file-backed stores directly: each test points them at a fresh temporary directory
 * through the peers.data.dir property and makes them reread it with restart(). Writing state and
 * then restarting shows what survives. The clearAll calls followed by a restart show what is
 * wiped. The file also covers W's Peer/Friend wording, ChatStore's word search and the removal of
 * history events.
 */
package club.sydelix.shared

import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LocalStoresTest {
    private val dir = Files.createTempDirectory("peers-data").toFile()

    /** What the program does at start: every store reads its files again. */
    private fun restart() {
        // Each store rereads its files from the directory named by peers.data.dir.
        Identity.reload(); ContactMute.reload(); HistoryStore.reload(); ChatStore.reload(); PeersClubSystems.reload()
        PendingInvites.reload()
    }

    @BeforeTest
    fun freshDataDir() {
        // The property must be set before restart() so that the stores read this directory.
        System.setProperty("peers.data.dir", dir.path)
        restart()
    }

    @AfterTest
    fun done() {
        // Files are deleted first so the reload finds nothing. dir.delete() then succeeds, because
        // it only removes an empty directory.
        dir.listFiles()?.forEach { it.deleteRecursively() }
        restart() // leaves the stores empty for whatever runs next
        System.clearProperty("peers.data.dir")
        dir.delete()
    }

    @Test
    fun `local state survives a restart and unlinking wipes it`() {
        Identity.save(uuid = "u-ann", displayName = "Ann", pairingCode = "ABC123")
        Identity.saveTestIdentity(true)
        Identity.saveHeatMapCamera("52.1,4.8,16")
        Identity.saveCameraName("USB cam")
        Wording.useFriend = true
        ContactMute.setMuted("group-7", true)
        HistoryStore.add(HistoryEvent("h1", "f-bo", "Bo", HistoryKind.MISSED_VIDEO, 1000L, null))
        // The message sets many optional fields, so the round trip below covers more than the
        // defaults.
        val msg = ChatMessage(
            "m1", "see you", true, 2000L, sent = true, groupReactions = listOf(MemberReaction("f-bo", "👍", "Bo")),
            quotedText = "when?", docSize = 42, pollId = 3, latitude = 52.1, liveUntil = 9.5,
        )
        ChatStore.save("f-bo", listOf(msg))
        PeersClubSystems.put(PeersClubSystem("s2", "Other", "http://127.0.0.1:9", "#00AA00", myId = "u-2"))
        PeersClubSystems.setDefault("s2")
        PeersClubSystems.setProfileName(PeersClubSystems.MAIN_ID, "Ann B")
        PendingInvites.add(7, null, listOf(PeersApi.PeerProfile("f-cy", "Cy")))

        restart()
        // The name is "Ann B", set with setProfileName for MAIN_ID, rather than the displayName
        // given to save.
        assertEquals(listOf("u-ann", "Ann B", "ABC123"), listOf(Identity.uuid(), Identity.name(), Identity.pairingCode()))
        assertTrue(Identity.hasProfileFlow.value)
        assertEquals("52.1,4.8,16", Identity.heatMapCamera())
        assertEquals("USB cam", Identity.cameraName())
        assertTrue(Wording.useFriend)
        assertTrue(ContactMute.isMuted("group-7"))
        assertEquals(listOf("h1"), HistoryStore.events.value.map { it.id })
        // The whole message must compare equal after a reload.
        assertEquals(listOf(msg), ChatStore.load("f-bo"))
        // s2 is the default, so a null lookup gives s2's colour, peerId is s2's myId and
        // defaultActive is false.
        assertEquals("#00AA00", PeersClubSystems.colorHexFor(null))
        assertEquals("u-2", Identity.peerId())
        assertFalse(PeersClubSystems.defaultActive())
        assertEquals(listOf("f-cy"), PendingInvites.pending(7, null).map { it.uuid })

        // These two calls together wipe everything checked below, and the default goes back to the
        // main system.
        ChatStore.clearAll()
        Identity.clearAll()
        restart()
        assertFalse(Identity.hasProfile() || Wording.useFriend || ContactMute.isMuted("group-7"))
        assertTrue(HistoryStore.events.value.isEmpty() && ChatStore.load("f-bo").isEmpty() && PendingInvites.pending(7, null).isEmpty())
        assertNull(Identity.heatMapCamera())
        assertTrue(PeersClubSystems.defaultActive())
    }

    @Test
    fun `W follows the chosen wording`() {
        // With useFriend false, "friends" becomes "peers" and "Friend" becomes "Peer". With it
        // true, the swap runs the other way.
        Wording.useFriend = false
        assertEquals("No peers yet. Send a Peer request", W("No friends yet. Send a Friend request"))
        Wording.useFriend = true
        assertEquals("A Friend would like to chat", W("A Peer would like to chat"))
        assertEquals("Ask for the Peer Code of your Friends", W("Ask for the Peer Code of your Peers"))
    }

    @Test
    fun `a conversation matches when its text holds every word`() {
        fun m(id: String, text: String) = ChatMessage(id, text, false, 0L)
        ChatStore.save("f-ann", listOf(m("1", "Ride on Sunday?"), m("2", "I'll bring the ROUTE")))
        ChatStore.save("group-7", listOf(m("3", "Sunday coffee at km 35")))
        // Before the index is built, the search finds nothing.
        assertEquals(emptySet(), ChatStore.conversationsMatching(listOf("sunday")))

        val ready = CountDownLatch(1)
        // The callback fires once the index is ready; the wait gives up after 10 s.
        ChatStore.ensureTextIndex { ready.countDown() }
        assertTrue(ready.await(10, TimeUnit.SECONDS))
        // "sunday" matches "Sunday" whatever the case. With both words required, only f-ann also
        // has "route".
        assertEquals(setOf("f-ann", "group-7"), ChatStore.conversationsMatching(listOf("sunday")))
        assertEquals(setOf("f-ann"), ChatStore.conversationsMatching(listOf("sunday", "route")))

        // Saving updates the index without another build, so group-7 now matches both words.
        ChatStore.save("group-7", ChatStore.load("group-7") + m("4", "new route"))
        assertEquals(setOf("f-ann", "group-7"), ChatStore.conversationsMatching(listOf("sunday", "route")))
    }

    @Test
    fun `removed history events stay removed`() {
        // Timestamps 1000, 2000 and 3000 ms.
        for (i in 1..3) HistoryStore.add(HistoryEvent("h$i", "f-$i", "P$i", HistoryKind.CHAT, i * 1000L, null))
        HistoryStore.remove(setOf("h2"))
        restart()
        // Newest first, and h2 stays removed after the reload.
        assertEquals(listOf("h3", "h1"), HistoryStore.events.value.map { it.id })

        HistoryStore.clear()
        restart()
        assertTrue(HistoryStore.events.value.isEmpty())
    }
}
