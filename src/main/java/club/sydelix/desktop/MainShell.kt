/*
 * Builds the desktop app's root UI. RootView shows either the main shell or the phone-linking
 * screen, depending on whether an identity exists, and can stack a test-identity dialog on top.
 * MainShell layers several things in one full-screen Box: the top bar and current screen, then the
 * chat cross-fade, ordinary dialogs, the call screen or return-to-call pills, the add-to-call
 * picker, incoming chat requests and a toast. Later children draw above earlier ones, so this
 * order sets the stacking. Every piece reads its state from UiState, and the buttons write back
 * through UiState methods.
 */
package club.sydelix.desktop

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.desktop.resources.Res
import club.sydelix.desktop.resources.logo_pear_color
import club.sydelix.shared.ChatManager
import club.sydelix.shared.W
import org.jetbrains.compose.resources.painterResource

@Composable
fun RootView() {
    // This flag is local, remembered state: the link screen's callback sets it and the dialog's
    // dismiss callback clears it.
    var showTestIdentity by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (UiState.hasIdentity) MainShell()
        else LinkPhoneScreen({ showTestIdentity = true })
        // This is drawn after either branch, so the test dialog appears above both MainShell and
        // the link screen.
        if (showTestIdentity) TestIdentityDialog { showTestIdentity = false }
    }
}

@Composable
fun MainShell() {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
    Column(Modifier.fillMaxSize()) {
        TopBar()
        // weight(1f) gives the current screen all the height left below the 52 dp top bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // If themeVersion or useFriendWording changes, the current screen is discarded and
            // composed again, so any remembered state inside it starts fresh.
            key(UiState.themeVersion, UiState.useFriendWording) { when (UiState.screen) {
                Screen.FRIENDS -> FriendsScreen()
                Screen.HISTORY -> HistoryScreen()
                Screen.MAP -> HeatMapScreen()
                Screen.SETTINGS -> SettingsScreen()
            } }
        }
    }
    // Chat cross-fades over the content (no slide).
    val chat = UiState.activeChat
    // The content still composes during the exit fade, after chat has become null, so it draws
    // the last chat shown.
    val shownChat = remember { mutableStateOf(chat) }.apply { if (chat != null) value = chat }.value
    // Visibility follows chat, not shownChat. If one chat replaces another, visible stays true and
    // only the key below changes, so that swap happens without a fade.
    AnimatedVisibility(
        visible = chat != null,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // key(chat.key) recreates ChatScreen per chat, resetting its per-view state.
        if (shownChat != null) key(shownChat.key) { ChatScreen(shownChat) }
    }
    // Dialogs other than the add-to-call picker render below the call overlay.
    UiState.dialog?.let { if (it !is Dialog.AddToCall) DialogHost(it) }
    // Full call screen unless minimized; otherwise return-to-call pills over the app.
    val callShown = UiState.callInProgress && !(UiState.callMinimized || UiState.groupMinimized)
    // Example: callInProgress true and callMinimized true gives false, so the pills show. The else
    // branch also runs when no call is in progress, and a pill then appears only if activeCall or
    // groupSession is non-null.
    if (callShown) CallContainer()
    else {
        // Pills sit just under the top bar.
        UiState.activeCall?.let { c ->
            Box(Modifier.align(Alignment.TopCenter).padding(top = 52.dp)) { ReturnToCallBanner(c) }
        }
        // The group pill uses the same 52 dp top offset as the direct-call pill, so the two occupy
        // the same position.
        UiState.groupSession?.let { s ->
            Box(Modifier.align(Alignment.TopCenter).padding(top = 52.dp)) { ReturnToGroupCallBanner(s) }
        }
    }
    // The add-to-call picker renders above the call overlay.
    (UiState.dialog as? Dialog.AddToCall)?.let { DialogHost(it) }
    // Incoming chat request: Accept / Reject.
    UiState.incoming?.let { IncomingChatDialog(it) }
    // The toast is the last child, so it draws above everything, including the full call screen.
    UiState.toast?.let { Toast(it, UiState.toastIcon) }
    }
}

/**
 * As a BoxScope extension it can use align, pinning itself to the bottom centre of MainShell's
 * outer Box, 60 dp up.
 */
@Composable
private fun BoxScope.Toast(text: String, icon: ImageVector? = null) {
    Row(
        Modifier.align(Alignment.BottomCenter).padding(bottom = 60.dp)
            .widthIn(min = 220.dp, max = 400.dp)
            .background(Brand.surfacePanel, RoundedCornerShape(12.dp)).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is optional and is drawn with no content description.
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), Color.White)
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}

/** "Chat request" dialog for an incoming contact request. */
@Composable
private fun IncomingChatDialog(inc: IncomingRequest) {
    // This 55% black backdrop fills the shell and dims everything drawn before it. The request
    // card sits centred on top.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
        contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 380.dp)
                .background(Brand.surfacePanel, RoundedCornerShape(22.dp)).padding(24.dp),
        ) {
            Text("Chat request", color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // An empty name falls back to "A Peer", and the whole sentence then goes through W.
            Text(W("${inc.name.ifEmpty { "A Peer" }} would like to chat with you."),
                color = Color.White.copy(alpha = 0.65f), fontSize = 17.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 22.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Reject and Accept each take half the row via weight(1f) and both call straight
                // into UiState.
                Box(
                    Modifier.weight(1f).height(52.dp)
                        .background(Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
                        .plainClickable { UiState.rejectIncoming() },
                    contentAlignment = Alignment.Center,
                ) { Text("Reject", color = Brand.orange, fontSize = 18.sp) }
                Box(
                    Modifier.weight(1f).height(52.dp)
                        .background(Brand.onlineGreen, RoundedCornerShape(18.dp))
                        .plainClickable { UiState.acceptIncoming() },
                    contentAlignment = Alignment.Center,
                ) { Text("Accept", color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

@Composable
private fun TopBar() {
    // The logo is a centred overlay, so it doesn't affect the pill row's layout.
    Box(Modifier.fillMaxWidth().height(52.dp).background(Brand.surfaceOverlay)) {
        // Logo centred over the whole bar; taps go to home (Friends).
        Image(
            painter = painterResource(Res.drawable.logo_pear_color),
            contentDescription = "PeersClub",
            modifier = Modifier.align(Alignment.Center).size(30.dp)
                .plainClickable { UiState.setScreen(Screen.FRIENDS) },
        )
        // The row fills the bar. The Spacer further on pushes Settings to the right edge while the
        // other three stay on the left.
        Row(Modifier.fillMaxWidth().fillMaxHeight().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // All four buttons pass the same 64, 32, 9 and 20 dp sizes. Only the Friends label
            // goes through W.
            HeaderToggleButton(Icons.Filled.People, W("Friends"), UiState.screen == Screen.FRIENDS, 64.dp, 32.dp, 9.dp, 20.dp) {
                // Unread direct chats switch the list off groups-only; refresh only
                // when already on Friends, otherwise navigate there.
                if (ChatManager.unread.value.any { it.value > 0 && !it.key.startsWith("group-") }) UiState.setFriendsGroupsOnly(false)
                // Example: unread = {"group-a" to 3, "bob" to 1}. Here "bob" counts, so
                // groups-only is switched off. If the user is already on Friends the list is
                // refreshed, otherwise the app navigates there.
                if (UiState.screen == Screen.FRIENDS) UiState.refresh()
                else UiState.setScreen(Screen.FRIENDS)
            }
            HeaderToggleButton(Icons.Filled.History, "History", UiState.screen == Screen.HISTORY, 64.dp, 32.dp, 9.dp, 20.dp, Modifier.padding(start = 8.dp)) {
                // closeChat runs first, so an open chat overlay doesn't stay over the new screen.
                // Tapping History while it is shown goes back to Friends.
                UiState.closeChat(); UiState.setScreen(if (UiState.screen == Screen.HISTORY) Screen.FRIENDS else Screen.HISTORY)
            }
            HeaderToggleButton(Icons.Filled.Map, "Heat Map", UiState.screen == Screen.MAP, 64.dp, 32.dp, 9.dp, 20.dp, Modifier.padding(start = 8.dp)) {
                // This is the same toggle as History: it closes any chat, then switches between
                // Map and Friends.
                UiState.closeChat(); UiState.setScreen(if (UiState.screen == Screen.MAP) Screen.FRIENDS else Screen.MAP)
            }
            Spacer(Modifier.weight(1f))
            // Settings uses toggleSettings instead of computing the target screen here, so UiState
            // decides where a second tap leads.
            HeaderToggleButton(Icons.Filled.Settings, "Settings", UiState.screen == Screen.SETTINGS, 64.dp, 32.dp, 9.dp, 20.dp) {
                UiState.closeChat(); UiState.toggleSettings()
            }
        }
    }
}
