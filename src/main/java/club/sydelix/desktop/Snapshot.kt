package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Density
import androidx.compose.ui.use

import club.sydelix.shared.ContactMute
import club.sydelix.shared.GroupCallSession
import club.sydelix.shared.Identity
import club.sydelix.shared.IncomingGroupCall

import java.io.File

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Headless UI preview: renders key screens to PNG without a display, driven by an [ImageComposeScene].
 * The output directory is the first argument (defaults to ./snapshots).
 *
 * It mutates [UiState] directly, and temporarily changes the heat-map settings saved in [Identity],
 * restoring them after the map shots. */
fun main(args: Array<String>) {
    val out = File(args.firstOrNull() ?: "snapshots").apply { mkdirs() }
    val w = 1100; val h = 760
    shot(w, h, out, "link-phone") { UiState.hasIdentity = false }
    // The demo data loaded here is what the later shots open, such as f-anna and group 7.
    shot(w, h, out, "friends-list") { UiState.loadDemo(); UiState.listView = true; UiState.closeChat() }
    shot(w, h, out, "friends-cards") { UiState.listView = false }
    shot(w, h, out, "chat") { UiState.listView = true; UiState.openChat(ChatTarget("f-anna", "Anna")) }
    shot(w, h, out, "group-chat") { UiState.openChat(ChatTarget("group-7", "Cycling club", 7)) }
    shot(w, h, out, "settings") { UiState.closeChat(); UiState.screen = Screen.SETTINGS }
    shot(w, h, out, "history") { UiState.screen = Screen.HISTORY }
    run {
        // Heat map with simulation on, then live; the saved settings are restored afterwards.
        val preserved = Identity.heatMapSimulation()
        val preservedCamera = Identity.heatMapCamera()
        Identity.saveHeatMapSimulation(true)
        // A fixed camera makes the map shot the same on every run.
        Identity.saveHeatMapCamera("52.36390,4.88330,16")
        // Long settle so the map's tiles load before the shot.
        shot(w, h, out, "heat-map-simulation", settleMs = 12_000) { UiState.screen = Screen.MAP }
        Identity.saveHeatMapSimulation(false)
        // FRIENDS first, then MAP, so the map screen is entered fresh.
        shot(w, h, out, "heat-map-live", settleMs = 9_000) { UiState.screen = Screen.FRIENDS; UiState.screen = Screen.MAP }
        Identity.saveHeatMapSimulation(preserved)
        Identity.saveHeatMapCamera(preservedCamera)
    }
    shot(w, h, out, "profile-from-friends") { UiState.screen = Screen.FRIENDS; UiState.dialog = Dialog.Profile("f-anna") }
    shot(w, h, out, "profile-from-chat") { UiState.dialog = Dialog.Profile("f-anna", true) }
    shot(w, h, out, "friends-cards-audio-first") { UiState.dialog = null; UiState.listView = false; UiState.audioBeforeVideo = true }
    shot(w, h, out, "friends-single-card") { UiState.singleCardView = true }
    shot(w, h, out, "chat-single-card") { UiState.openChat(ChatTarget("f-anna", "Anna")) }
    shot(w, h, out, "settings-settings") { UiState.closeChat(); UiState.singleCardView = false; UiState.screen = Screen.SETTINGS }
    // The empty prepare keeps the previous state and re-renders at 2400 px to capture the whole
    // page.
    shot(w, h, out, "settings-tall", height = 2400) { }
    shot(w, h, out, "profile-sliders-friends") { UiState.screen = Screen.FRIENDS; UiState.dialog = Dialog.Profile("f-anna") }
    shot(w, h, out, "profile-sliders-chat") { UiState.dialog = Dialog.Profile("f-anna", true) }
    shot(w, h, out, "group-profile-admin") { UiState.dialog = Dialog.GroupProfile(7) }
    shot(w, h, out, "group-profile-member-chat") { UiState.dialog = Dialog.GroupProfile(9, true) }
    shot(w, h, out, "group-call-incoming") {
        UiState.dialog = null
        UiState.groupIncoming = IncomingGroupCall(7, "Cycling club", "f-anna", "Anna", true)
    }
    shot(w, h, out, "group-call-active") {
        UiState.groupIncoming = null
        UiState.groupSession = GroupCallSession(7, "Cycling club", false, true)
        UiState.groupParticipants = listOf("f-anna", "f-bram")
        UiState.groupConnected = setOf("f-anna")
    }
    shot(w, h, out, "group-call-banner") { UiState.groupMinimized = true }
    shot(w, h, out, "acknowledgements") {
        UiState.groupMinimized = false; UiState.groupSession = null
        UiState.screen = Screen.SETTINGS; UiState.dialog = Dialog.Acknowledgements
    }
    shot(w, h, out, "acknowledgements-license") {
        // first throws NoSuchElementException if no listed library has LGPL21, which aborts the
        // remaining shots.
        UiState.dialog = Dialog.License(OssComponents.libraries.first { it.license == OssLicense.LGPL21 })
    }
    shot(w, h, out, "settings-about-tall", height = 2400) { UiState.dialog = null }

    // Mute: profile and group dialogs, then the friends list and cards with muted contacts.
    shot(w, h, out, "mute-profile-off") {
        UiState.screen = Screen.FRIENDS; UiState.listView = true
        ContactMute.muted.value = emptySet()
        UiState.dialog = Dialog.Profile("f-anna")
    }
    shot(w, h, out, "mute-profile-on") {
        ContactMute.muted.value = setOf("f-anna", "group-7")
    }
    shot(w, h, out, "mute-group-on") { UiState.dialog = Dialog.GroupProfile(7) }
    shot(w, h, out, "mute-friends-list") { UiState.dialog = null }
    shot(w, h, out, "mute-friends-cards") { UiState.listView = false; UiState.singleCardView = false }

    // Reset the globals to neutral last, so they never leak state toward other screens.
    shot(w, h, out, "mute-reset") { ContactMute.muted.value = emptySet(); UiState.listView = true }
}

/** The window's content without the window, the tray or the AWT listeners. */
@Composable
internal fun SnapshotApp() = PeersTheme { Box(Modifier.fillMaxSize().background(Color.Black)) { RootView() } }

private fun shot(
    w: Int,
    h: Int,
    out: File,
    name: String,
    height: Int = h,
    /** Keep rendering frames for this long after the initial composite, so loader-backed content lands. */
    settleMs: Long = 0,
    prepare: () -> Unit,
) {
    // State is set before the scene is built, so the first composition already sees it. Shots run
    // in order, and each one starts from the state the earlier ones left.
    prepare()
    ImageComposeScene(
        width = w, height = height, density = Density(1f),
        content = { SnapshotApp() },
    ).use { scene ->
        scene.render(0)
        var t = 0L
        // Frame times are in nanoseconds, so ms × 1_000_000. With settleMs 12_000 this renders 120
        // frames, the last at 12 000 ms, and the final frame comes at 12 200 ms. With 0 the loop
        // is skipped and the final frame is at 200 ms.
        while (t < settleMs) { Thread.sleep(100); t += 100; scene.render(t * 1_000_000) }
        val img: Image = scene.render((t + 200) * 1_000_000) // past every fade/transition, so the shot is settled
        // encodeToData may return null, and the !! then throws instead of writing an empty file.
        File(out, "$name.png").writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
    }
    println("wrote ${File(out, "$name.png")}")
}
