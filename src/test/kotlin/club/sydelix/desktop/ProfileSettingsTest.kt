/*
 * Tests parts of the profile and settings screens through their callable pieces rather than the
 * UI: saving the own system, the group card's member loader, the identity challenge and the
 * licence list. Accounts are made with phone_answer posts. Each result is read back from the
 * server through PeersApi or from Identity.
 */
package club.sydelix.desktop

import androidx.compose.runtime.mutableStateOf
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import club.sydelix.shared.PeersClubSystems
import club.sydelix.shared.PendingInvites
import club.sydelix.shared.StandInBackend
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The profile card, group card, Settings' own profile and the test identity against the backend stand-in. */
class ProfileSettingsTest : StandInBackend() {
    /**
     * Makes an account called name through a phone_answer post and returns its uuid.
     */
    private fun peer(name: String) = post("phone_answer", JSONObject().put("code", "C-$name").put("name", name)).getString("uuid")

    @Test
    fun `the own name and about text saved in Settings are what another peer sees`() = runBlocking {
        val me = peer("Sam")
        Identity.save(me, "Sam", "SAM001")
        val other = peer("Ola")
        saveEditedSystem("Sammy", "Cycling", PeersClubSystems.default(), mutableStateOf("Sam"), me, mutableStateOf(""))
        // Read as Ola, so the check covers what another peer is served.
        val seen = PeersApi.getPeer(me, other).getOrThrow()
        assertEquals("Sammy" to "Cycling", seen.name to seen.aboutMe)
        // On the main system the saved name is also the profile's own.
        assertEquals("Sammy", Identity.name())
    }

    @Test
    fun `the group card reloads its members on a change to its group only, admin first, without joined invitees`() = runBlocking {
        val admin = peer("Zoe"); val bo = peer("Bo"); val cy = peer("Cy")
        val gid = post("group_create", JSONObject().put("uuid", admin).put("name", "Club").put("members", JSONArray(listOf(bo, cy))))
            .getInt("group_id")
        // Bo and Cy are recorded as pending invitees; Bo then accepts.
        PendingInvites.add(gid, null, listOf(PeersApi.PeerProfile(bo, "Bo"), PeersApi.PeerProfile(cy, "Cy")))
        post("group_accept", JSONObject().put("uuid", bo).put("group_id", gid))
        val members = mutableStateOf(listOf<PeersApi.PeerProfile>())
        val pending = mutableStateOf(listOf<PeersApi.PeerProfile>())
        val collector = GroupProfileCollector(gid, admin, admin, members, null, pending)
        // A change to another group leaves the members untouched.
        collector.emit(gid + 1)
        assertTrue(members.value.isEmpty())
        collector.emit(gid)
        // The admin comes first, then the member who accepted; Cy, still only invited, appears in
        // pending.
        assertEquals(listOf("Zoe", "Bo"), members.value.map { it.name })
        assertEquals(listOf(cy), pending.value.map { it.uuid })
    }

    @Test
    fun `a wrong tile asks again with a fresh challenge, the pear creates a test identity`() = runBlocking {
        val challengeId = mutableStateOf<String?>(null); val tiles = mutableStateOf(listOf<String>())
        val error = mutableStateOf<String?>(null); val busy = mutableStateOf(false); val name = mutableStateOf(" Tess ")
        loadChallenge(challengeId, tiles, error)
        val first = challengeId.value
        // 9 is past the last index of a nine-tile grid, so this click cannot hit the right tile.
        coroutineScope { CreateIdentityClick(this, challengeId, busy, error, 9, name, {}, tiles)() }
        assertEquals("That wasn't the pear \u2014 try again.", error.value)
        assertEquals(9, tiles.value.size)
        // A miss loads a new challenge and releases busy.
        assertFalse(busy.value || challengeId.value == first)
        // Takes as the pear the first tile whose pixel at (48, 62) has the given RGB value, with
        // alpha masked out.
        val pear = tiles.value.indexOfFirst { javax.imageio.ImageIO.read(java.util.Base64.getDecoder().decode(it).inputStream()).getRGB(48, 62) and 0xFFFFFF == 0xBEC83C }
        var closed = false
        coroutineScope { CreateIdentityClick(this, challengeId, busy, error, pear, name, { closed = true }, tiles)() }
        assertTrue(closed && Identity.hasProfile())
        // The name is saved trimmed.
        assertEquals("Tess", Identity.name())
    }

    @Test
    fun `every listed component has its licence text, with the copyright line where the licence asks`() {
        for ((_, items) in OssComponent.grouped) for (c in items) {
            val text = c.license.text(c.copyright)
            assertFalse("not bundled" in text, c.name)
            if (c.license == OssLicense.BSD3 || c.license == OssLicense.MIT) assertTrue(text.startsWith("Copyright ${c.copyright}"), c.name)
        }
    }
}
