package club.sydelix.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import club.sydelix.shared.CallPeerProcess
import club.sydelix.shared.HistoryKind
import club.sydelix.shared.HistoryStore
import club.sydelix.shared.StandIn
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

/** The 1:1 call screen driven by its buttons, "bo" calling from a JVM of its own. */
class CallScreensTest : StandIn() {
    @Test
    fun `an incoming call is accepted, muted, minimised to the pill, brought back and hung up`() {
        UiState.start()
        val scene = ImageComposeScene(1100, 760, Density(1f)) { SnapshotApp() }
        var t = 0L
        fun frames(cond: () -> Boolean) = until("screen", 15_000) { scene.render(++t * 50_000_000); cond().takeIf { it } }
        fun tap(x: Float, y: Float) {
            scene.render(++t * 50_000_000) // lays out what the last state change shows, so the tap lands on it
            for (type in listOf(PointerEventType.Move, PointerEventType.Press, PointerEventType.Release)) scene.sendPointerEvent(type, Offset(x, y))
            scene.render(++t * 50_000_000)
        }
        CallPeerProcess("bo", "Bo", backend.url, Files.createTempDirectory("peers-bo").toFile()).use { bo ->
            bo.await("incoming=null")
            bo.tell("call ann Ann")
            frames { UiState.incomingCall != null }
            tap(618f, 688f) // Accept
            frames { UiState.activeCall?.connected == true }
            bo.tell("mute")
            frames { UiState.callRemoteMuted }
            tap(500f, 688f) // own microphone
            bo.await("remoteMuted=true")
            tap(104f, 32f) // minimise
            frames { UiState.callMinimized }
            tap(550f, 72f) // the pill under the top bar
            frames { !UiState.callMinimized }
            tap(600f, 688f) // hang up
            bo.await("active=null")
            frames { UiState.activeCall == null }
        }
        scene.close()
        assertEquals(listOf(HistoryKind.AUDIO_IN), HistoryStore.events.value.map { it.kind })
    }
}
