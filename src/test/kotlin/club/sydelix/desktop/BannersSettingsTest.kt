/*
 * Checks OS banners and Settings as "ann" against a local backend. Friends and groups are set up
 * by posting to the backend as the other peer, and the Banners.show hook records each banner's
 * body and silent flag. The Settings tests click through a UiScene and then read the effect on the
 * backend (hideLive, reports), on the stored settings, and on UiState's theme and profile
 * versions. The last test starts a second Backend and makes it the default, so the gallery, the
 * admin mark and the report must use this device's id there, "ann2". quiet runs after each test,
 * so the next one starts with no banner hook and no mute.
 */
package club.sydelix.desktop

import club.sydelix.shared.ChatStore
import club.sydelix.shared.ContactMute
import club.sydelix.shared.GroupManager
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersClubSystem
import club.sydelix.shared.PeersClubSystems
import club.sydelix.shared.StandIn
import club.sydelix.stubs.Backend
import club.sydelix.stubs.Peer
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** OS banners and mutes; the Settings that reach the system: hide live, a report, a switch of system. */
class BannersSettingsTest : StandIn() {
    @AfterTest
    fun quiet() {
        Banners.show = null
        ContactMute.clear()
    }

    @Test
    fun `a banner is silent for a muted friend, and in a group only when the group is muted`() {
        // Bo asks for Ann by her code ANN and Ann accepts, so the two are friends before the group
        // is made.
        post("friend_request", JSONObject().put("uuid", "bo").put("code", "ANN"))
        post("friend_accept", JSONObject().put("uuid", "ann").put("peer", "bo"))
        // Bo creates Chess with Ann as its only invited member; the backend answers with the new
        // group_id.
        val gid = post("group_create", JSONObject().put("uuid", "bo").put("name", "Chess").put("members", JSONArray(listOf("ann"))))
            .getInt("group_id")
        check("invitation") { ChatStore.load("bo").any { it.groupInvite } }
        GroupManager.acceptInvite("bo", "Bo", gid, "Chess")
        // Bo sees Ann's joining as GROUP_MEMBERS_CHANGED; waiting for it makes sure she is a
        // member before any group message is sent.
        next("bo", "GROUP_MEMBERS_CHANGED")
        Banners.install()
        val shown = mutableListOf<Pair<String, Boolean>>()
        // Each banner is kept as (body, silent). The list is locked because the hook adds to it
        // while banner reads it from the test.
        Banners.show = { _, body, silent -> synchronized(shown) { shown += body to silent } }
        // Waits for the latest banner whose body is text and yields its silent flag; the result
        // stays null while no such banner has been shown.
        fun banner(text: String) = until(text) { synchronized(shown) { shown.lastOrNull { it.first == text } }?.second }
        fun fromBo(text: String) = say("bo", "ann", chat(text, text))
        fun inGroup(text: String) = post("group_send", JSONObject().put("uuid", "bo").put("group_id", gid).put("message", chat(text, text)))
        // The expected sequence: "one" from unmuted Bo is loud, and "two", sent after Bo is muted,
        // is silent. "three", sent in the group by the still-muted Bo, is loud because the group
        // is not muted. "four", sent after muting the key "group-<id>", is silent.
        fromBo("one")
        assertEquals(false, banner("one"))
        ContactMute.setMuted("bo", true)
        fromBo("two")
        assertEquals(true, banner("two"))
        inGroup("three")
        assertEquals(false, banner("three"))
        ContactMute.setMuted("group-$gid", true)
        inGroup("four")
        assertEquals(true, banner("four"))
    }

    @Test
    fun `hiding live location, a report and a switch of system reach the system, the toasts and the theme`() {
        UiState.start()
        UiState.screen = Screen.SETTINGS
        // A second system on the same backend with its own colour, for the switch further down.
        PeersClubSystems.put(PeersClubSystem("s2", "Second", backend.url, "#00AA00"))
        UiScene(height = 2400).use { s ->
            s.toggle("Hide my live location")
            // The toggle must reach the backend's record of Ann and also be stored locally as the
            // hideLive setting.
            check("hidden at the system") { backend.peers.getValue("ann").hideLive }
            assertEquals(true, Identity.setting("hideLive"))

            // A report on an unknown peer is refused, and the backend's error code appears in the
            // toast.
            UiState.reportPeer("nobody", "spam")
            s.until("report refused") { UiState.toast?.takeIf { it == "Could not send the report: unknown_peer" } }
            UiState.reportPeer("bo", "spam")
            assertEquals("Thank you \u2014 your report has been received and will be reviewed", UiState.toast)
            // Exactly one report must be stored, and it must name bo.
            check("report") { backend.reports.singleOrNull()?.getString("peer") == "bo" }

            // Kept to show that switching system raises the profile version.
            val profile = UiState.profileVersion
            s.click("Systems")
            s.click("Second")
            // Waits until s2 is the default and UiState's theme version matches the systems' one,
            // so the theme checked below belongs to s2.
            s.until("switched") { UiState.themeVersion.takeIf { PeersClubSystems.default().id == "s2" && it == PeersClubSystems.themeVersion.value } }
            assertEquals(SystemPalette.forHex("#00AA00"), BrandTheme.current)
            assertTrue(UiState.profileVersion > profile)
            check("friends loaded there") { UiState.friendsLoaded }
        }
    }

    @Test
    fun `on a second system the own gallery, a report and the admin mark are this peer's there`() {
        val other = Backend().start()
        try {
            // Ann2 has one gallery item marked as video, so her gallery must offer a Play control;
            // its image data is empty.
            other.peers["ann2"] = Peer("ann2", "Ann", "ANN2").apply { images += JSONObject().put("image_base64", "").put("is_video", true) }
            other.peers["bo"] = Peer("bo", "Bo", "BO")
            // On s2 this device is ann2, not ann.
            PeersClubSystems.put(PeersClubSystem("s2", "Second", other.url, myId = "ann2"))
            PeersClubSystems.setDefault("s2")
            UiState.start()
            UiState.screen = Screen.SETTINGS
            // The group is made on the default system, now s2; the callback is not needed.
            GroupManager.create("There", emptyList()) {}
            UiScene(height = 2400).use { s ->
                s.until("the gallery there") { s.described("Play").takeIf { it } }
                s.until("admin there") { UiState.groups.singleOrNull()?.isAdmin?.takeIf { it } }
                UiState.reportPeer("bo", "spam")
                // The report on s2 carries ann2 as the reporter's uuid.
                check("the report there") { other.reports.singleOrNull()?.getString("uuid") == "ann2" }
            }
        } finally {
            other.stop()
        }
    }
}
