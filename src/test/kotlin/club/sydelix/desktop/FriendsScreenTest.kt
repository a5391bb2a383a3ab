/*
 * Drives the Friends tab in card view as Ann, with friends Bo and Cy, a pending request from Dee,
 * and the group Chess made by Bo. Each friend gets one unread message: Ann writes first, closes
 * the chat, and then receives an answer. The test then clicks at fixed points of an 1100 by 760
 * scene to leave the group, open the request's chat, search chat text, and flip the list/cards
 * switch twice. Every render and pointer event runs on the Swing thread, 50 ms of scene time
 * apart.
 */
package club.sydelix.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import club.sydelix.shared.ChatManager
import club.sydelix.shared.ChatStore
import club.sydelix.shared.GroupManager
import club.sydelix.shared.Identity
import club.sydelix.shared.StandIn
import club.sydelix.stubs.Peer
import org.json.JSONArray
import org.json.JSONObject
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** The Friends tab's cards against the stand-in, driven by taps on the UI thread. */
class FriendsScreenTest : StandIn() {
    @Test
    fun `a group is left from its card, a pending request opens its chat, and a search finds chat text`() {
        // Dee only sends a request that is never accepted, so it stays pending.
        backend.peers["dee"] = Peer("dee", "Dee", "DEE")
        for (id in listOf("bo", "cy")) {
            post("friend_request", JSONObject().put("uuid", id).put("code", "ANN"))
            post("friend_accept", JSONObject().put("uuid", "ann").put("peer", id))
        }
        post("friend_request", JSONObject().put("uuid", "dee").put("code", "ANN"))
        val chess = post("group_create", JSONObject().put("uuid", "bo").put("name", "Chess")
            .put("members", JSONArray(listOf("ann")))).getInt("group_id")
        UiState.start()
        UiState.dialog = null
        // Ann can accept only once Bo's invitation is in her chat store.
        check("invitation") { ChatStore.load("bo").any { it.groupInvite } }
        GroupManager.acceptInvite("bo", "Bo", chess, "Chess")
        next("bo", "GROUP_MEMBERS_CHANGED") // Ann joined
        for ((id, name, text) in listOf(Triple("bo", "Bo", "see you at eight"), Triple("cy", "Cy", "pizza tonight?"))) {
            // Ann writes first so the answer counts as a chat rather than a request, and she
            // closes the chat so the answer stays unread.
            ChatManager.startChat(id, name)
            ChatManager.sendMessage("hi")
            next(id, "CHAT")
            ChatManager.closeChat()
            // The third value is the sender's name.
            say(id, "ann", chat("${id}1", text, name))
        }
        UiState.screen = Screen.FRIENDS
        // Shows cards, not the list.
        UiState.listView = false
        lateinit var scene: ImageComposeScene
        var t = 0L
        fun ui(block: () -> Unit) = SwingUtilities.invokeAndWait(block)
        fun settle() = repeat(10) { ui { scene.render(++t * 50_000_000) } }
        fun click(x: Float, y: Float) = ui {
            for (type in listOf(PointerEventType.Move, PointerEventType.Press, PointerEventType.Release)) scene.sendPointerEvent(type, Offset(x, y))
            scene.render(++t * 50_000_000)
        }
        ui { scene = ImageComposeScene(1100, 760, Density(1f)) { SnapshotApp() } }
        // Cards by name among the unread: Bo, Cy, then the group Chess.
        until("cards", 10_000) {
            // Ready when Bo and Cy each have one unread message, Chess is listed, and Dee's
            // request is waiting.
            settle()
            (UiState.friends.all { it.unread == 1 } && UiState.groups.size == 1 && UiState.pendingRequests.size == 1).takeIf { it }
        }
        click(466f, 214f) // Chess's leave mark, then Leave
        settle()
        click(642f, 494f)
        // Bo is told that Ann left.
        assertEquals("ann", next("bo", "GROUP_MEMBERS_CHANGED").getString("left"))
        click(500f, 150f) // Dee's request
        check("Dee's chat") { UiState.activeChat?.key == "dee" }
        UiState.closeChat()
        // Only Cy's "pizza tonight?" matches, so one card is left.
        UiState.friendsSearch = "pizza"
        settle()
        Thread.sleep(400) // the search waits 250 ms for more typing
        settle()
        click(116f, 369f) // the only card's name
        check("Cy's chat") { UiState.activeChat?.key == "cy" }
        UiState.closeChat()
        settle()
        repeat(2) { click(1063f, 82f) } // the list/cards switch, there and back: the choice is kept
        // The view is still cards, both on screen and in the stored setting.
        assertFalse(UiState.listView || Identity.friendsListView())
        // Closed on the UI thread, like every other call on the scene.
        ui { scene.close() }
    }
}
