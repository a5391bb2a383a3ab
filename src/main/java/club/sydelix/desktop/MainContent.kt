package club.sydelix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import club.sydelix.desktop.resources.Res
import club.sydelix.desktop.resources.logo_pear_color
import club.sydelix.shared.AppFocus
import club.sydelix.shared.CallManager
import club.sydelix.shared.ChatManager
import club.sydelix.shared.GroupCallManager
import club.sydelix.shared.SignalingClient
import java.awt.Dimension
import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener
import java.awt.event.WindowStateListener
import org.jetbrains.compose.resources.painterResource

@Composable
fun ApplicationScope.MainApplication() {
    // Whether the main window is shown. Closing the window only hides it; the app keeps
    // running in the tray.
    val windowOpen = remember { mutableStateOf(true) }
    val trayState = rememberTrayState()
    val trayIcon = painterResource(Res.drawable.logo_pear_color)
    // Summed over friends and groups on each recomposition. It drives both the tray tooltip and
    // the window title.
    val unreadTotal = UiState.friends.sumOf { it.unread } + UiState.groups.sumOf { it.unread }
    val tooltip = if (unreadTotal > 0) "PeersClub Desktop — $unreadTotal unread" else "PeersClub Desktop"
    // Remembered so the tray click and the menu item share one lambda across recompositions.
    val openWindow = remember { { windowOpen.value = true } }

    Tray(
        icon = trayIcon,
        state = trayState,
        tooltip = tooltip,
        onAction = openWindow,
        menu = {
            Item("Open PeersClub", onClick = openWindow)
            Separator()
            Item("Quit", onClick = remember {
                {
                    // End any running call, group call and live location before exiting;
                    // a failure in one step doesn't stop the others.
                    runCatching {
                        val call = CallManager.active.value
                        // With no active call, a pending outgoing call is cancelled instead.
                        if (call != null) CallManager.endActive() else CallManager.cancelOutgoing()
                    }
                    runCatching { GroupCallManager.session.value?.let { GroupCallManager.leaveCall() } }
                    runCatching { ChatManager.stopLiveLocation() }
                    exitApplication()
                }
            })
        },
    )

    // Desktop banners → OS notifications through the tray.
    LaunchedEffect(Unit) {
        // Silent banners map to Notification.Type.None.
        Banners.setShow { title, body, silent ->
            trayState.sendNotification(
                Notification(title, body, if (silent) Notification.Type.None else Notification.Type.Info)
            )
        }
    }
    // A Send-to request shows the window again, even when it was closed to the tray.
    LaunchedEffect(SendTo.showRequests) {
        // Keyed on the request count, so every new request reopens the window. The initial 0
        // leaves the window state alone.
        if (SendTo.showRequests > 0) windowOpen.value = true
    }

    val title = if (unreadTotal > 0) "PeersClub Desktop ($unreadTotal)" else "PeersClub Desktop"
    val windowState = rememberWindowState(width = 1100.dp, height = 760.dp)
    Window(
        onCloseRequest = remember { { windowOpen.value = false } },
        state = windowState,
        title = title,
        icon = trayIcon,
        visible = windowOpen.value, // closing the window hides it; the app keeps running in tray
    ) {
        // AWT enforces this when the user resizes the window.
        window.minimumSize = Dimension(720, 560)
        // Focus and minimize listeners on the AWT window; both are removed on dispose.
        DisposableEffect(Unit) {
            val focusListener = object : WindowFocusListener {
                override fun windowGainedFocus(e: WindowEvent?) {
                    AppFocus.setForeground(true)
                }

                override fun windowLostFocus(e: WindowEvent?) {
                    AppFocus.setForeground(false)
                }
            }
            // "Visible" = the window is shown and not minimized.
            val visListener = WindowStateListener { e ->
                SignalingClient.reportWindowVisible(
                    (e.newState and java.awt.Frame.ICONIFIED) == 0 && windowOpen.value
                )
            }
            window.addWindowFocusListener(focusListener)
            window.addWindowStateListener(visListener)
            onDispose {
                window.removeWindowFocusListener(focusListener)
                window.removeWindowStateListener(visListener)
            }
        }
        // Report visibility whenever the window is shown or hidden.
        LaunchedEffect(windowOpen.value) {
            // Uses the same rule as the state listener: visible only when open and not minimized.
            SignalingClient.reportWindowVisible(
                windowOpen.value && (window.extendedState and java.awt.Frame.ICONIFIED) == 0
            )
            if (!windowOpen.value) {
                // The window is hidden, so the app is no longer in the foreground.
                AppFocus.setForeground(false)
            } else {
                window.toFront()
            }
        }
        // On a Send-to request, un-minimize the window and raise it.
        LaunchedEffect(SendTo.showRequests) {
            // The effect also runs on first composition with a count of 0. Returning then keeps
            // the window from being raised at startup.
            if (SendTo.showRequests == 0) return@LaunchedEffect
            if ((window.extendedState and java.awt.Frame.ICONIFIED) != 0) {
                // Only the ICONIFIED bit is cleared, so other state bits such as maximized are
                // kept.
                window.extendedState = window.extendedState and java.awt.Frame.ICONIFIED.inv()
            }
            // Setting alwaysOnTop briefly forces the window above the others. Clearing it right
            // after toFront restores normal stacking.
            window.isAlwaysOnTop = true
            window.toFront()
            window.isAlwaysOnTop = false
        }
        PeersTheme {
            RootView()
        }
    }
}
