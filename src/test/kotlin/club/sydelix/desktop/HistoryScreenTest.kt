/*
 * Runs the whole app in an off-screen ImageComposeScene and drives the History tab with wheel
 * scrolls and pointer taps at fixed coordinates. Every call into the scene is sent on the Swing UI
 * thread through invokeAndWait. Two chats are set up first so that two history events exist, and
 * the assertions then read HistoryStore and UiState directly.
 */
package club.sydelix.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import club.sydelix.shared.ChatManager
import club.sydelix.shared.HistoryStore
import club.sydelix.shared.StandIn
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals

/** The History tab against the stand-in, driven by the wheel and taps on the UI thread. */
class HistoryScreenTest : StandIn() {
    @Test
    fun `a row swiped open is deleted, a tap opens its chat, and the rest is deleted after confirming`() {
        UiState.start()
        // No dialog is open, so the taps reach the History list.
        UiState.dialog = null
        for ((id, name) in listOf("bo" to "Bo", "cy" to "Cy")) {
            ChatManager.startChat(id, name)
            ChatManager.sendMessage("hi")
            next(id, "CHAT")
            ChatManager.closeChat()
            say(id, "ann", chat("${id}1", "hello", name))
        }
        // Newest first: Cy's chat was made last.
        check("a chat event each") { HistoryStore.events.value.map { it.name } == listOf("Cy", "Bo") }
        UiState.screen = Screen.HISTORY
        lateinit var scene: ImageComposeScene
        var t = 0L
        fun ui(block: () -> Unit) = SwingUtilities.invokeAndWait(block)
        // Each frame advances the clock by 50 ms, so settle renders half a second of animation.
        fun settle() = repeat(10) { ui { scene.render(++t * 50_000_000) } }
        fun click(x: Float, y: Float) = ui {
            for (type in listOf(PointerEventType.Move, PointerEventType.Press, PointerEventType.Release)) scene.sendPointerEvent(type, Offset(x, y))
            scene.render(++t * 50_000_000)
        }
        ui { scene = ImageComposeScene(1100, 760, Density(1f)) { SnapshotApp() } }
        settle()
        // A horizontal wheel step on the first row swipes it open.
        ui { scene.sendPointerEvent(PointerEventType.Scroll, Offset(300f, 145f), scrollDelta = Offset(3f, 0f)) } // Cy's row
        // Real time passes here, so the row can settle once the wheel stops.
        Thread.sleep(300)
        settle()
        click(1058f, 145f) // its Delete
        settle()
        assertEquals(listOf("Bo"), HistoryStore.events.value.map { it.name })
        // With Cy's row gone, Bo's row is now first, at the same height.
        click(300f, 145f)
        check("Bo's chat") { UiState.activeChat?.key == "bo" }
        UiState.closeChat()
        settle()
        click(1063f, 82f) // delete all, then confirm
        settle()
        // The confirm button of the dialog opened by the previous tap.
        click(642f, 494f)
        check("nothing left") { HistoryStore.events.value.isEmpty() }
        ui { scene.close() }
    }
}
