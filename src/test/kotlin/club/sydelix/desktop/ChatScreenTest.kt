/*
 * Drives the chat screen in an ImageComposeScene as Ann talking with Bo. Ann writes first, Bo
 * answers with message b1, and the test right-clicks the bubbles to react and to edit. Every
 * render and pointer event runs on the Swing thread through ui, and each render moves the scene
 * clock on by 50 ms. What the UI sends is checked at the backend with next, and the menu entries
 * are checked through messageActions.
 */
package club.sydelix.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import club.sydelix.shared.ChatManager
import club.sydelix.shared.StandIn
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals

/** The chat screen against the stand-in, driven by right-clicks and taps on the UI thread. */
class ChatScreenTest : StandIn() {
    @Test
    fun `the peer's message shows, its menu reacts, and an edit from the own message's menu is sent`() {
        UiState.start()
        UiState.dialog = null
        ChatManager.startChat("bo", "Bo")
        // Ann writes first, and next waits for that CHAT to reach Bo before Bo answers.
        ChatManager.sendMessage("hi Bo")
        next("bo", "CHAT")
        say("bo", "ann", chat("b1", "hello"))
        // The scene is made on the UI thread below, so it cannot be set where it is declared.
        lateinit var scene: ImageComposeScene
        var t = 0L
        fun ui(block: () -> Unit) = SwingUtilities.invokeAndWait(block)
        // Renders ten frames 50 ms apart on the scene clock, so 500 ms of animation pass.
        fun settle() = repeat(10) { ui { scene.render(++t * 50_000_000) } }
        fun click(x: Float, y: Float, button: PointerButton = PointerButton.Primary) = ui {
            scene.sendPointerEvent(PointerEventType.Move, Offset(x, y))
            // The pressed-buttons state follows button, so a secondary click is a right-click with
            // only the secondary button down.
            val buttons = PointerButtons(isPrimaryPressed = button == PointerButton.Primary, isSecondaryPressed = button == PointerButton.Secondary)
            scene.sendPointerEvent(PointerEventType.Press, Offset(x, y), buttons = buttons, button = button)
            // The release passes no pressed buttons, so every button is up.
            scene.sendPointerEvent(PointerEventType.Release, Offset(x, y), button = button)
            scene.render(++t * 50_000_000)
        }
        ui { scene = ImageComposeScene(1100, 760, Density(1f)) { SnapshotApp() } }
        // Waits up to 10 s, rendering on each try, until b1 is among Ann's messages from Bo.
        until("Bo's message", 10_000) { settle(); UiState.messages("bo").any { it.id == "b1" }.takeIf { it } }
        click(60f, 270f, PointerButton.Secondary) // Bo's bubble
        click(87f, 294f) // the first emoji of the rail
        assertEquals("👍", next("bo", "CHAT_REACTION").getString("emoji"))
        click(900f, 200f, PointerButton.Secondary) // the own bubble
        click(850f, 325f) // Edit
        check("editing") { UiState.editing != null }
        settle()
        click(56f, 733f) // the format menu, then Bold at the cursor
        settle()
        click(80f, 536f)
        settle()
        click(1075f, 733f) // send
        // Bold with nothing selected puts its marker at the cursor, which sits at the end of the
        // text, so the edit sent is "hi Bo**".
        assertEquals("hi Bo**", next("bo", "CHAT_EDIT").getString("text"))
        // Delete is offered on own messages only.
        assertEquals(listOf("Reply", "Copy", "Forward"), messageActions(UiState.messages("bo").first { it.id == "b1" }).map { it.label })
        // Ann's own message ends its actions with Delete.
        assertEquals("Delete", messageActions(UiState.messages("bo").first { it.mine }).last().label)
        ui { scene.close() }
    }
}
