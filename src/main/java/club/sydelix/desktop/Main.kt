package club.sydelix.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.application
import club.sydelix.shared.ChatManager

fun main(args: Array<String>) {
    // Single instance: stop here if the instance lock can't be acquired.
    if (!SingleInstance.acquire(args)) return

    UiState.start()
    installLocationProvider()
    // Register the "Send with Peers" shortcut and handle files passed as launch args.
    SendTo.ensureShortcut()
    MediaExport.cleanup()
    SendTo.receive(args.toList(), fromOtherLaunch = false)
    // Dev-only, flag-gated (PEERS_DEMO=1): load demo fixtures and optionally open a chat.
    applyDevHooks()
    Doorbell.install()
    ToneLoop.install()
    Banners.install()
    // All setup above runs before the Compose application starts.
    application { MainApplication() }
}

/** Lets the engine ask [DesktopLocation] for this device's place; anything but a fix is null. */
private fun installLocationProvider() {
    ChatManager.locationProvider = {
        (DesktopLocation.current() as? DesktopLocation.Result.Found)?.let { it.latitude to it.longitude }
    }
}

/**
 * Dev-only hooks, active ONLY when PEERS_DEMO=1: load demo fixtures, and optionally
 * open a chat by key from PEERS_DEMO_CHAT (a friend id for a DM; `group-<id>` for a group).
 */
private fun applyDevHooks() {
    // Any value other than exactly "1", including unset, skips every dev hook.
    if (System.getenv("PEERS_DEMO") != "1") return
    UiState.loadDemo()
    val key = System.getenv("PEERS_DEMO_CHAT") ?: return
    // Only "group-" keys whose remainder parses as an Int give a group id. "group-7" gives 7, and
    // any other key is treated as a friend id.
    val groupId = key.removePrefix("group-").takeIf { key.startsWith("group-") }?.toIntOrNull()
    val name = UiState.friends.firstOrNull { it.id == key }?.name
        ?: UiState.groups.firstOrNull { it.id == groupId }?.name ?: key
    UiState.openChat(ChatTarget(key = key, name = name, groupId = groupId))
}

@Composable
fun PeersTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Brand.orange,
            onPrimary = Color.White,
            secondary = Brand.yellow,
            background = Color.Black,
            onBackground = Color.White,
            surface = Brand.surfacePanel,
            onSurface = Color.White,
        ),
        content = content,
    )
}
