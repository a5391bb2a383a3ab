/*
 * Covers the app run without a saved identity: the demo feed reached from the link screen, linking
 * by a code the phone answers, unlinking in Settings and deleting the account. Each test drives
 * SnapshotApp through UiScene by the texts on screen. phone() posts what a phone would answer.
 * backend.peers is read and changed directly to check or force the server's view of an account.
 */
package club.sydelix.desktop

import club.sydelix.shared.Identity
import club.sydelix.shared.StandInBackend
import org.json.JSONObject
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The app started without an identity: the link screen, the demo feed, linking through the phone, unlink and delete me. */
class LinkScreenTest : StandInBackend() {
    @BeforeTest
    fun setUp() {
        UiState.unlink() // as at a fresh start: nothing mirrored, nothing open
    }

    @AfterTest
    fun tearDown() {
        // Unlinked again so the next test starts from the link screen.
        UiState.unlink()
    }

    /**
     * Answers a pairing code as the phone would; the reply carries the new account's uuid.
     */
    private fun phone(code: String, name: String) =
        post("phone_answer", JSONObject().put("code", code).put("name", name))

    @Test
    fun `the sample feed from the link screen shows friends, groups and chats that stay on this PC`() {
        UiState.start()
        // Tall enough that the link screen shows its demo button without scrolling.
        UiScene(height = 900).use { s ->
            s.click("Show sample feed (demo)")
            s.shows("Chen Wei")
            assertEquals(listOf("Cycling club", "Chess Thursday"), UiState.groups.map { it.name })
            s.click("Anna")
            s.shows("See you there \ud83d\udeb4")
            // Opening Anna's chat clears her unread count.
            assertEquals("f-anna" to 0, UiState.activeChat?.key to UiState.friends.first().unread)
            UiState.send("f-anna", "on my way")
            s.shows("on my way")
            // The demo feed never saves a profile.
            assertFalse(Identity.hasProfile())
            // Files handed to a demo feed are not shared.
            SendTo.receive(listOf(File(dir, "a.txt").apply { writeText("a") }.path))
            s.until("toast") { UiState.toast?.takeIf { it == "Link this PC to your phone first" } }
        }
    }

    @Test
    fun `the code the phone answers links this PC, and unlinking in Settings goes back to the link screen`() {
        UiState.start()
        UiScene(height = 2400).use { s ->
            val code = s.until("code") { s.texts().firstOrNull { Regex("[A-Z2-9]{5} [A-Z2-9]{5}").matches(it) } }
            val pia = phone(code.replace(" ", ""), "Pia").getString("uuid")
            s.until("linked") { UiState.toast?.takeIf { UiState.hasIdentity } }.let { assertEquals("Linked to Pia", it) }
            assertEquals(pia to "Pia", Identity.peerId() to Identity.name())
            // Settings is opened only after the friends have loaded.
            s.until("friends loaded") { UiState.friendsLoaded.takeIf { it } }
            UiState.toggleSettings()
            s.click("Unlink this PC")
            s.shows("Link this PC to your phone")
            assertFalse(Identity.hasProfile())
            // Unlinking forgets the identity on this PC only; the account stays at the server.
            assertFalse(backend.peers.getValue(pia).deleted)
        }
    }

    @Test
    fun `delete me ends the account at the system and goes back to the link screen, a refusal keeps it`() {
        // Dee is saved as this PC's identity before start, so the app starts linked.
        val dee = phone("C-Dee", "Dee").let { Identity.save(it.getString("uuid"), "Dee", it.getString("pairing_code")); it.getString("uuid") }
        UiState.start()
        UiState.screen = Screen.SETTINGS
        UiScene(height = 2400).use { s ->
            backend.peers.getValue(dee).deleted = true // the system no longer knows this account
            // The second tap lands on the last element with that text and confirms.
            s.click("Delete me"); s.click("Delete me")
            s.until("refused") { UiState.toast?.takeIf { it == "Couldn't delete the account: unknown_peer" } }
            // The refusal keeps both the state in memory and the saved profile.
            assertTrue(UiState.hasIdentity && Identity.hasProfile())
            backend.peers.getValue(dee).deleted = false
            s.click("Delete me"); s.click("Delete me")
            s.shows("Link this PC to your phone")
            assertTrue(backend.peers.getValue(dee).deleted)
            assertFalse(Identity.hasProfile())
        }
    }
}
