package club.sydelix.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import javax.swing.SwingUtilities
import kotlin.test.fail

/** The window's content ([SnapshotApp]) on the UI thread, found and driven by the texts it shows. */
internal class UiScene(height: Int = 760) : AutoCloseable {
    private lateinit var scene: ImageComposeScene
    private var t = 0L

    init { ui { scene = ImageComposeScene(1100, height, Density(1f)) { SnapshotApp() } } }

    private fun ui(block: () -> Unit) = SwingUtilities.invokeAndWait(block)
    private fun frame() = ui { scene.render(++t * 50_000_000) }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { all += n; n.children.forEach(::walk) }
        ui { scene.semanticsOwners.forEach { walk(it.rootSemanticsNode) } }
        return all
    }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Every text on screen. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun <T : Any> until(what: String, timeoutMs: Long = 10_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            frame()
            value()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out: $what; on screen: ${texts()}")
    }

    fun shows(text: String) = until(text) { (text in texts()).takeIf { it } }

    /** Whether an element described as [description], as an icon is, is on screen. */
    fun described(description: String) = nodes().any { description in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun tap(n: SemanticsNode) {
        val at = n.boundsInRoot.center
        ui {
            scene.sendPointerEvent(PointerEventType.Move, at)
            scene.sendPointerEvent(PointerEventType.Press, at, buttons = PointerButtons(isPrimaryPressed = true), button = PointerButton.Primary)
            scene.sendPointerEvent(PointerEventType.Release, at, button = PointerButton.Primary)
        }
        repeat(5) { frame() }
    }

    /** Taps the last element showing [text] that has room on screen. */
    fun click(text: String) = tap(until(text) { nodes().lastOrNull { text in it.texts() && it.size.height > 0 } })

    /** Taps the switch on the row labelled [label]. */
    fun toggle(label: String) {
        val row = until(label) { nodes().lastOrNull { label in it.texts() } }.boundsInRoot
        tap(nodes().first { SemanticsProperties.ToggleableState in it.config && it.boundsInRoot.center.y in row.top..row.bottom })
    }

    /** Types [text] into the last text field, the one of the panel on top. */
    fun type(text: String) {
        val field = until("a text field") { nodes().lastOrNull { SemanticsActions.SetText in it.config } }
        ui { field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text)) }
        repeat(5) { frame() }
    }

    override fun close() = ui { scene.close() }
}
