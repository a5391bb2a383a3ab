/*
 * Opens each DialogHost dialog by setting UiState.dialog, then drives it as a user would. nodes
 * flattens the unmerged semantics tree, tap finds a node by its text and clicks at its centre, and
 * type sets the text of the focused field. All access to the scene goes through ui on the Swing
 * thread, and one scene, made by the first open, serves the whole test. Effects are checked at the
 * backend with next, or in UiState and the shown texts. Before each test the UI state starts with
 * no dialog; after it the scene is closed.
 */
package club.sydelix.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import club.sydelix.shared.ChatManager
import club.sydelix.shared.GroupManager
import club.sydelix.shared.PeersApi
import club.sydelix.shared.StandIn
import club.sydelix.stubs.Peer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import javax.swing.SwingUtilities
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The dialogs of DialogHost, opened as the app opens them and driven by taps and typing on the UI thread. */
class DialogsTest : StandIn() {
    /**
     * Made lazily by open and closed in uiDown.
     */
    private var scene: ImageComposeScene? = null
    /**
     * Frame counter; each render is 50 ms later on the scene clock.
     */
    private var t = 0L

    /**
     * Runs block on the Swing thread and returns its value. The Result carries any exception from
     * the block back to the test thread, where getOrThrow raises it.
     */
    private fun <T> ui(block: () -> T): T { var r: Result<T>? = null; SwingUtilities.invokeAndWait { r = runCatching(block) }; return r!!.getOrThrow() }
    /**
     * Renders ten frames, 500 ms of scene time, so recomposition and animations settle.
     */
    private fun settle() = repeat(10) { ui { scene!!.render(++t * 50_000_000) } }

    /** Shows the app with [dialog] open. */
    private fun open(dialog: Dialog) {
        // Sets the dialog and makes the scene in one step on the UI thread; an existing scene is
        // reused and simply shows the new dialog.
        ui { UiState.dialog = dialog; if (scene == null) scene = ImageComposeScene(1100, 760, Density(1f)) { SnapshotApp() } }
        settle()
    }

    private fun nodes(): List<SemanticsNode> = ui {
        // Depth first: a node, then each child's subtree.
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // The unmerged tree keeps text nodes that merging would fold into their parent, so a
        // button's label can be found as a node of its own.
        scene!!.semanticsOwners.flatMap { all(it.unmergedRootSemanticsNode) }
    }
    /**
     * Joins a node's Text entries with ", "; a node without text gives an empty string.
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }
    private fun texts() = nodes().map { it.text() }

    /** Taps the last node (the one on top) that shows [text], or that [which] picks. */
    private fun tap(text: String, which: (SemanticsNode) -> Boolean = { it.text() == text }) {
        // Retries with settling until a node matches, then aims at the centre of its bounds in
        // root coordinates.
        val at = until(text) { settle(); nodes().lastOrNull(which) }.boundsInRoot.center
        // Move, then press and release at the same point, like a mouse click.
        ui { for (type in listOf(PointerEventType.Move, PointerEventType.Press, PointerEventType.Release)) scene!!.sendPointerEvent(type, at) }
        settle()
    }

    /** Types [text] into the focused field. */
    private fun type(text: String) {
        // Waits for a node whose Focused property is true; if several are found, the last one is
        // used.
        val field = until("a focused field") { settle(); nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } }
        // SetText replaces the field's whole content with text.
        ui { field.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
        settle()
    }

    private fun befriendBoAndCy() {
        // Each one asks for Ann by the code ANN, and Ann accepts.
        for (id in listOf("bo", "cy")) {
            post("friend_request", JSONObject().put("uuid", id).put("code", "ANN"))
            post("friend_accept", JSONObject().put("uuid", "ann").put("peer", id))
        }
        // Reloads UiState so that both friends are listed.
        UiState.refresh()
        check("friends") { UiState.friends.size == 2 }
    }

    private fun fromBo(id: String, text: String): UiMessage {
        ChatManager.startChat("bo", "Bo")
        ChatManager.sendMessage("hi") // so that Bo's answer is not held as a request
        say("bo", "ann", chat(id, text))
        // Yields the message once it is in Ann's chat with Bo.
        return until("Bo's message") { UiState.messages("bo").firstOrNull { it.id == id } }
    }

    @BeforeTest
    fun uiUp() { UiState.start(); UiState.dialog = null }

    @AfterTest
    fun uiDown() = ui { scene?.close(); UiState.dialog = null }

    @Test
    fun `Add by code sends a friend request to the peer with that code`() {
        backend.peers["eve"] = Peer("eve", "Eve", "EVE123")
        open(Dialog.AddByCode)
        // The code is typed in lower case and with a dash, yet the request still reaches eve,
        // whose code is EVE123.
        type("eve-123")
        tap("Send request")
        assertEquals("ann", next("eve", "FRIEND_REQUEST").getString("from"))
    }

    @Test
    fun `Invite's become-friends switch changes the invite text`() {
        open(Dialog.Invite)
        // By default the invite asks to become friends and its link ends in ?friend=1; after the
        // switch the link has no query.
        assertTrue(texts().any { it.startsWith("Ann wants to connect") && it.endsWith("/invite/ann?friend=1") })
        // The switch has no text, so it is picked by having a toggleable state; "switch" only
        // names the wait.
        tap("switch") { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        assertTrue(texts().any { it.startsWith("Ann invited you") && it.endsWith("/invite/ann") })
    }

    @Test
    fun `Create group creates the group with the picked friend and opens its chat`() {
        befriendBoAndCy()
        open(Dialog.CreateGroup)
        tap("Bo")
        tap("Add group name")
        type("Chess")
        // The number in the label counts the friends picked, here only Bo.
        tap("Send (1)")
        val invite = next("bo", "GROUP_INVITE")
        assertEquals("Chess", invite.getString("group_name"))
        // The chat that opens must be the group whose id came in Bo's invite.
        check("the group's chat") { UiState.activeChat?.run { groupId == invite.getInt("group_id") && name == "Chess" } == true }
    }

    @Test
    fun `Forward sends the message on to the picked chat`() {
        befriendBoAndCy()
        open(Dialog.Forward(fromBo("b1", "see you at eight")))
        tap("Cy")
        tap("Send (1)")
        // The forward reaches Cy as a CHAT whose quote holds Bo's text.
        assertEquals("see you at eight", next("cy", "CHAT").getJSONObject("quote").getString("text"))
    }

    @Test
    fun `ConfirmSend sends the file with the message to the chat`() {
        val file = kotlin.io.path.createTempFile(suffix = ".txt").toFile().apply { writeText("minutes"); deleteOnExit() }
        open(Dialog.ConfirmSend("bo", "Bo", listOf(file)))
        type("for you")
        tap("Send")
        val m = next("bo", "CHAT")
        // The file's name must come back as doc_name, with the typed text next to it.
        assertEquals(file.name to "for you", m.getString("doc_name") to m.getString("text"))
    }

    @Test
    fun `Voice records, Stop shows the recording, and Send delivers the voice note`() {
        ChatManager.startChat("bo", "Bo")
        open(Dialog.Voice)
        // Waits for the timer to show 0:01, so at least a second is recorded before Stop.
        until("a second recorded") { settle(); texts().firstOrNull { it == "0:01" } }
        tap("Stop")
        val shown = texts().single { it.startsWith("Recorded") }
        tap("Send")
        val m = next("bo", "CHAT")
        // The length shown must equal the sent duration cut down to whole seconds.
        assertEquals("Recorded ${m.getDouble("audio_duration").toInt()} s", shown)
        val mp3 = Base64.getDecoder().decode(m.getString("audio_base64"))
        // An MP3 frame starts with eleven set bits: the byte 0xFF, then a byte whose top three
        // bits are set.
        assertTrue(m.getDouble("audio_duration") >= 1.0 && mp3[0] == 0xFF.toByte() && mp3[1].toInt() and 0xE0 == 0xE0) // an MP3 frame
    }

    @Test
    fun `A second recording on the same recorder holds only its own sound`() {
        val recorder = VoiceRecorder()
        // start must succeed, and the second value from stop is the recording's length in seconds.
        fun record(ms: Long): Double { assertTrue(recorder.start()); Thread.sleep(ms); return recorder.stop()!!.second }
        record(1500)
        val second = record(700)
        // The 700 ms recording alone stays under 1.2 s; if the first 1.5 s were carried over, it
        // would be about 2.2 s.
        assertTrue(second < 1.2, "second recording: $second s")
    }

    @Test
    fun `Reactions names the reactors, a group member by the group's member list`() {
        // Bo creates Chess with Ann and Cy invited; Ann joins through GroupManager, Cy through the
        // backend.
        val gid = post("group_create", JSONObject().put("uuid", "bo").put("name", "Chess").put("members", JSONArray(listOf("ann", "cy"))))
            .getInt("group_id")
        GroupManager.acceptInvite("bo", "Bo", gid, "Chess")
        check("joined") { GroupManager.groups.value.any { it.id == gid } }
        post("group_accept", JSONObject().put("uuid", "cy").put("group_id", gid))
        ChatManager.startGroupChat(gid, "Chess")
        fun group(from: String, message: JSONObject) = post("group_send", JSONObject().put("uuid", from).put("group_id", gid).put("message", message))
        group("bo", chat("g1", "who's in?"))
        // Cy reacts to g1 through the group, so Cy's name must come from the group's member list.
        group("cy", JSONObject().put("type", "CHAT_REACTION").put("id", "g1").put("emoji", "🎉"))
        val m = until("Cy's reaction") { UiState.messages("group-$gid").firstOrNull { it.id == "g1" && it.groupReactions.isNotEmpty() } }
        // Ann adds her own reaction, which makes two reactors: Ann and Cy.
        UiState.react(m, "👍")
        open(Dialog.Reactions("g1"))
        until("the reactors") { settle(); texts().takeIf { "2 Reactions" in it && "Ann" in it && "Cy" in it } }
    }

    @Test
    fun `Poll create sends the poll to the chat`() {
        ChatManager.startChat("bo", "Bo")
        open(Dialog.CreatePoll(false))
        for ((field, text) in listOf("Ask a question" to "Pizza or pasta?", "Option 1" to "Pizza", "Option 2" to "Pasta")) {
            tap(field)
            type(text)
        }
        tap("Send poll")
        val m = next("bo", "CHAT")
        // The poll's options are read back from the backend using the poll_id sent in the CHAT.
        val poll = runBlocking { PeersApi.getPoll("bo", m.getInt("poll_id")) }.first!!
        assertEquals("Pizza or pasta?" to listOf("Pizza", "Pasta"), m.getString("text") to poll.options.map { it.text })
    }

    @Test
    fun `a wrong code shows a notice, and Reactions closes once the last reaction is taken back`() {
        open(Dialog.AddByCode)
        // No peer has this code, so the request is refused with unknown_code.
        type("zzz999")
        tap("Send request")
        check("the notice") { UiState.toast == "Request not sent: unknown_code" }
        val m = fromBo("b1", "hello")
        say("bo", "ann", JSONObject().put("type", "CHAT_REACTION").put("id", m.id).put("emoji", "🎉"))
        check("Bo's reaction") { UiState.messages("bo").any { it.peerReaction != null } }
        open(Dialog.Reactions(m.id))
        until("the reaction") { settle(); texts().firstOrNull { it == "1 Reaction" } }
        // An empty emoji takes back Bo's reaction; with no reaction left, the dialog closes by
        // itself.
        say("bo", "ann", JSONObject().put("type", "CHAT_REACTION").put("id", m.id).put("emoji", ""))
        until("closed") { settle(); (UiState.dialog == null).takeIf { it } }
    }
}
