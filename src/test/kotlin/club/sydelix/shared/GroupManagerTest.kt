/*
 * Exercises groups through GroupManager, PendingInvites and ChatManager for the local user ann.
 * The server side is driven with post actions such as group_create, group_accept and group_send,
 * and results are read back through next, gets and backend.groups. The tests follow the admin's
 * path (create, invite, resend, take back, remove, delete), the invitee's path (invite card,
 * accept, reject, leave, deletion by the admin) and two systems that both hand out group id 1. A
 * group's chat is stored under group-<id>, with @<system id> added for a system other than the
 * main one.
 */
package club.sydelix.shared

import club.sydelix.stubs.Backend
import club.sydelix.stubs.Peer
import club.sydelix.stubs.groups
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GroupManagerTest : StandIn() {
    /**
     * History kinds, newest first.
     */
    private fun kinds() = HistoryStore.events.value.map { it.kind }
    /**
     * Builds the uuid/group_id body that most group actions take.
     */
    private fun group(uuid: String, id: Int) = JSONObject().put("uuid", uuid).put("group_id", id)

    @Test
    fun `a group is made, an invitee joins, and its messages reach every member and no one else`() {
        var gid = 0
        // The callback receives the new group's id. check waits until it is set and ann is
        // recorded as admin.
        GroupManager.create("Cyclists", listOf("bo")) { gid = it }
        check("created") { gid > 0 && GroupManager.groups.value.any { it.id == gid && it.adminUuid == "ann" } }
        // bo is listed as pending as soon as the group is made, before he answers.
        assertEquals(listOf("bo"), PendingInvites.pending(gid, null).map { it.uuid })
        assertEquals("Cyclists", next("bo", "GROUP_INVITE").getString("group_name"))

        runBlocking {
            // The waiter runs on Dispatchers.IO. The 100 ms sleep gives it time to start
            // collecting before bo's accept is posted; the awaited value is the group id.
            val changed = async(Dispatchers.IO) { withTimeout(5_000) { GroupManager.membersChanged.first() } }
            Thread.sleep(100)
            post("group_accept", group("bo", gid))
            assertEquals(gid, changed.await())
        }
        check("no longer pending") { PendingInvites.pending(gid, null).isEmpty() }
        GroupManager.inviteMore(gid, "Cyclists", listOf(PeersApi.PeerProfile("cy", "Cy")))
        assertEquals("ann", next("cy", "GROUP_INVITE").getString("from"))
        check("cy pending") { PendingInvites.pending(gid, null).map { it.uuid } == listOf("cy") }
        GroupManager.resendInvite(GroupManager.groups.value.single(), "cy")
        next("cy", "GROUP_INVITE")
        // Taking cy's invite back locally also clears it on the server, so cy's later group_accept
        // is refused.
        PendingInvites.remove(gid, null, "cy")
        check("invite taken back") { backend.groups.getValue(gid).invited.isEmpty() && PendingInvites.pending(gid, null).isEmpty() }
        assertTrue(runCatching { post("group_accept", group("cy", gid)) }.isFailure)

        val banners = mutableListOf<Map<String, String>>()
        ChatNotifier.postBanner = { _, _, _, extras -> banners += extras }
        ChatManager.startGroupChat(gid, "Cyclists")
        ChatManager.sendMessage("ride?")
        // The group message reaches bo, a member, with group_id set. It does not reach cy, whose
        // invite was taken back.
        assertEquals(gid, next("bo", "CHAT").getInt("group_id"))
        assertFalse(gets("cy", "CHAT"))
        // Bo's CHAT_REACTION, wrapped in group_send, is stored as a per-member reaction that
        // carries his uuid and name.
        post("group_send", group("bo", gid).put("message", JSONObject().put("type", "CHAT_REACTION")
            .put("id", ChatManager.messages.value.last().id).put("emoji", "👍").put("name", "Bo")))
        check("member reaction") { ChatManager.messages.value.last().groupReactions == listOf(MemberReaction("bo", "👍", "Bo")) }

        ChatManager.closeChat()
        post("group_send", group("bo", gid).put("message", chat("g1", "yes")))
        // Group unread counts are keyed group-<id>. The banner extras carry the group id as a
        // string plus the sender.
        check("group unread") { ChatManager.unread.value["group-$gid"] == 1 }
        assertEquals(mapOf("group_id" to "$gid", "sender_id" to "bo"), banners.last())
        // Only ann's messages are cleared: a CHAT_DELETE goes out for "ride?" and Bo's "yes"
        // stays. System entries are filtered out because the stored chat can hold them.
        ChatManager.clearOwnGroupMessages(gid)
        next("bo", "CHAT_DELETE")
        assertEquals(listOf("yes"), ChatStore.load("group-$gid").filter { !it.system }.map { it.text })
        // Clearing the whole history leaves the stored chat empty, system entries included.
        ChatManager.clearGroupHistory(gid, "Cyclists")
        assertTrue(ChatStore.load("group-$gid").isEmpty())

        GroupManager.removeMember(gid, "Cyclists", "bo", "Bo")
        next("bo", "GROUP_REMOVED")
        check("removed") { kinds().first() == HistoryKind.GROUP_MEMBER_REMOVED }
        GroupManager.delete(gid)
        check("deleted, its chat too") { GroupManager.groups.value.isEmpty() && ChatStore.load("group-$gid").isEmpty() }
        // Ids are not reused: a group made after deleting gid gets a larger id.
        var next = 0
        GroupManager.create("Book Club", emptyList()) { next = it }
        check("a new id") { next > gid }
        // Newest first: Book Club made, Cyclists deleted, bo removed, cy invited, Cyclists made.
        assertEquals(listOf(HistoryKind.GROUP_CREATED, HistoryKind.GROUP_DELETED, HistoryKind.GROUP_MEMBER_REMOVED, HistoryKind.GROUP_INVITED, HistoryKind.GROUP_CREATED), kinds())
    }

    @Test
    fun `an invitation comes as a card, to join or to turn down, and the admin's changes follow`() {
        // bo creates a group with ann as its member; the server's group id is returned.
        fun invite(name: String) = post("group_create", JSONObject().put("uuid", "bo").put("name", name)
            .put("members", JSONArray(listOf("ann")))).getInt("group_id")
        // The invitation shows as a card in bo's chat, tied to the group's id.
        fun card(id: Int) = ChatStore.load("bo").any { it.groupInvite && it.groupId == id }

        val chess = invite("Chess")
        // The card counts as one unread message for bo.
        check("card, unread") { card(chess) && ChatManager.unread.value["bo"] == 1 }
        // Accepting adds the group, removes the card and tells bo that ann joined.
        GroupManager.acceptInvite("bo", "Bo", chess, "Chess")
        check("joined") { GroupManager.groups.value.any { it.id == chess } && !card(chess) }
        assertEquals("ann", next("bo", "GROUP_MEMBERS_CHANGED").getString("joined"))

        val go = invite("Go")
        check("second card") { card(go) }
        // Rejecting removes the card, and the server then refuses a later group_accept from ann.
        GroupManager.rejectInvite("bo", go, "Go")
        check("card gone") { !card(go) }
        assertTrue(runCatching { post("group_accept", group("ann", go)) }.isFailure)

        // Only the admin's change is checked: aboutUs follows bo's group_update_about.
        GroupManager.updateAbout(chess, "not the admin")
        post("group_update_about", group("bo", chess).put("about", "Thursdays"))
        check("about") { GroupManager.groups.value.single().aboutUs == "Thursdays" }

        post("group_send", group("bo", chess).put("message", chat("g1", "our move")))
        // Leaving sends left = ann and drops the group, but its chat stays stored.
        GroupManager.leave(chess)
        assertEquals("ann", next("bo", "GROUP_MEMBERS_CHANGED").getString("left"))
        check("left") { GroupManager.groups.value.isEmpty() && kinds().first() == HistoryKind.GROUP_LEFT }
        check("the chat stays after leaving") { ChatStore.load("group-$chess").map { it.text } == listOf("our move") }
        val dice = invite("Dice")
        post("group_accept", group("ann", dice))
        post("group_send", group("bo", dice).put("message", chat("d1", "roll")))
        check("dice chat") { ChatStore.load("group-$dice").isNotEmpty() }
        // Deletion by the admin removes the chat, unlike leaving.
        post("group_delete", group("bo", dice))
        check("deleted by its admin: the chat goes") { ChatStore.load("group-$dice").isEmpty() }
        // Newest first: Dice deleted, Dice invite, Chess left, Go invite, Chess joined, Chess
        // invite.
        assertEquals(listOf(HistoryKind.GROUP_DELETED, HistoryKind.GROUP_INVITE_RECEIVED, HistoryKind.GROUP_LEFT,
            HistoryKind.GROUP_INVITE_RECEIVED, HistoryKind.GROUP_JOINED, HistoryKind.GROUP_INVITE_RECEIVED), kinds())
    }

    @Test
    fun `a group on each system, both id 1, keeps its own chat, History key and invitees, and is served by its own system`() {
        val other = Backend().start()
        try {
            // ann2 is ann's id on the second system. It is registered there with cy, and s2 is
            // added with myId set to ann2.
            other.peers["ann2"] = Peer("ann2", "Ann", "ANN2")
            other.peers["cy"] = Peer("cy", "Cy", "CY")
            PeersClubSystems.put(PeersClubSystem("s2", "Other", other.url, myId = "ann2"))
            // Each call expects the new group to be id 1, with the current system's peer id as
            // admin, then posts one message and closes the chat.
            fun made(name: String, invitee: String) {
                var id = 0
                GroupManager.create(name, listOf(invitee)) { id = it }
                check("$name made, ours") { id == 1 && GroupManager.groups.value.map { it.name to it.adminUuid } == listOf(name to Identity.peerId()) }
                ChatManager.startGroupChat(1, name)
                ChatManager.sendMessage("on $name")
                ChatManager.closeChat()
            }
            fun texts(key: String) = ChatStore.load(key).filter { !it.system }.map { it.text }
            fun onOther(action: String, json: JSONObject) = runBlocking { PeersApi.postAt(other.url, action, json) }
            made("Main", "bo")
            // With s2 as the default, only s2's groups are listed, so the list starts empty.
            PeersClubSystems.setDefault("s2")
            check("s2's groups") { GroupManager.groups.value.isEmpty() }
            made("Second", "cy")
            // Pending invites for id 1 now come from the current system alone: cy, not Main's bo.
            assertEquals(listOf("cy"), PendingInvites.pending(1, null).map { it.uuid }, "Main's invitee is not Second's")
            onOther("group_accept", group("cy", 1))
            post("group_accept", group("bo", 1))
            // Same id, separate chats: Main keeps group-1 and s2 uses group-1@s2. History keys
            // follow the same split.
            assertEquals(listOf("on Main") to listOf("on Second"), texts("group-1") to texts("group-1@s2"))
            assertEquals(setOf("group-1", "group-1@s2"), HistoryStore.events.value.map { it.peerId }.toSet())

            PeersClubSystems.setDefault(PeersClubSystems.MAIN_ID)
            // Switching back to the main system takes ann2 offline on s2.
            check("off s2") { !other.peers.getValue("ann2").online }
            onOther("group_send", group("cy", 1).put("message", chat("c1", "while away", "Cy")))
            // groupSystemIdFrom reads the system out of the chat key. Opening the chat switches
            // the default to s2 and loads cy's waiting message.
            ChatManager.startGroupChat(1, "Second", ChatManager.groupSystemIdFrom("group-1@s2"))
            assertEquals("s2" to "group-1@s2", PeersClubSystems.default().id to ChatManager.activeChat.value?.peerId)
            check("Cy's message, waiting on s2, in the open chat") { ChatManager.messages.value.any { it.text == "while away" } }
            ChatManager.sendMessage("from History")
            // until keeps polling cy's queue on s2, 200 ms at a time, until the text shows up.
            until("cy gets it") { onOther("poll", JSONObject().put("uuid", "cy").put("wait_ms", 200)).getJSONArray("messages")
                .let { m -> (0 until m.length()).map { m.getJSONObject(it) }.firstOrNull { it.optString("text") == "from History" } } }
            assertFalse(gets("bo", "CHAT"), "Main's member gets nothing")
            // Deleting group 1 while s2 is the default removes only s2's chat; Main's group-1
            // keeps its message.
            GroupManager.delete(1)
            check("s2's chat gone") { texts("group-1@s2").isEmpty() }
            ChatManager.startGroupChat(1, "Main", ChatManager.groupSystemIdFrom("group-1"))
            assertEquals(PeersClubSystems.MAIN_ID to "group-1", PeersClubSystems.default().id to ChatManager.activeChat.value?.peerId)
            assertEquals(listOf("on Main"), texts("group-1"))
        } finally {
            // The second backend is stopped even when an assertion fails.
            other.stop()
        }
    }
}
