/*
 * Builds the call screens from `UiState` call fields and routes each button tap to `CallManager`
 * or `GroupCallManager`. `OneToOneCallScreen` picks one state in a fixed order (outgoing, then
 * incoming, then active), and both ringing states share `CallRingLayout`. The active screen
 * stacks, from back to front, the remote video or the avatar, your own camera miniature, a hold
 * banner, the bottom controls and a row of top discs. The camera picker lists camera names on the
 * IO dispatcher each time it opens, and a chosen name goes through `cameraPicked` to
 * `CallManager.switchCamera`.
 */
package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.CallManager
import club.sydelix.shared.Cameras
import club.sydelix.shared.ChatManager
import club.sydelix.shared.GroupCallManager
import club.sydelix.shared.IncomingGroupCall
import club.sydelix.shared.Identity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Camera names for the camera picker. */
private suspend fun cameraPickerNames(): List<String> = Cameras.names()

/** A disc that opens the list of cameras; [onPick] gets the chosen name. */
@Composable
internal fun CameraPickerButton(onPick: (String) -> Unit) {
    // Menu visibility, and also the key of the effect below, so every change from closed to open
    // starts a new listing.
    val open = remember { mutableStateOf(false) }
    // Starts empty, so the first time the menu opens it shows "No camera found" until the IO
    // listing returns. On later opens the previous list stays visible until the new one replaces
    // it.
    val names = remember { mutableStateOf<List<String>>(emptyList()) }
    // Listed again each time the menu opens, so a camera plugged in during the call shows up.
    LaunchedEffect(open.value) { if (open.value) names.value = withContext(Dispatchers.IO) { cameraPickerNames() } }
    // The Box anchors the dropdown to the picker disc.
    Box {
        RoundButton(Icons.Filled.Cameraswitch, Color.White.copy(alpha = 0.18f), Color.White, 44) { open.value = true }
        DropdownMenu(open.value, { open.value = false }) {
            // With an empty list, the only item just closes the menu and calls nothing.
            if (names.value.isEmpty()) DropdownMenuItem(text = { Text("No camera found") }, onClick = { open.value = false })
            // Read on every composition of the menu; the item whose name matches this exactly is
            // shown in bold.
            val current = Identity.cameraName()
            for (n in names.value) {
                DropdownMenuItem(
                    text = { Text(n, fontWeight = if (n == current) FontWeight.Bold else FontWeight.Normal) },
                    onClick = { open.value = false; onPick(n) },
                )
            }
        }
    }
}

/** Stores the chosen camera and captures from it in the running call. */
internal fun cameraPicked(name: String) {
    // Saves the name and reopens the camera of whichever call runs, 1:1 or group (they share it).
    CallManager.switchCamera(name)
}

/** A group call ringing here: the group, who calls, audio or video, Accept and Decline. */
@Composable
internal fun GroupRingScreen(inc: IncomingGroupCall) {
    // Null when no loaded group has this id, and then the avatar gets no image.
    val image = UiState.groups.firstOrNull { it.id == inc.groupId }?.imageBase64
    // Arguments in order: status line, title, subtitle, avatar. An empty group name or caller name
    // falls back to a fixed text.
    CallRingLayout(
        "Incoming ${if (inc.video) "video" else "audio"} group call",
        inc.groupName.ifEmpty { "Group call" },
        "${inc.callerName.ifEmpty { "A peer" }} is calling",
        { AvatarThumb(140, isGroup = true, imageBase64 = image) },
    ) {
        // Decline on the left, accept on the right; the accept icon shows whether the call is
        // video or audio.
        RoundButton(Icons.Filled.CallEnd, Color.Red) { GroupCallManager.decline() }
        RoundButton(if (inc.video) Icons.Filled.Videocam else Icons.Filled.Call, Brand.onlineGreen) { GroupCallManager.accept() }
    }
}

/** The 1:1 call: calling out, ringing here, or answered. */
@Composable
internal fun OneToOneCallScreen() {
    // All three are read together so that the branches below can apply a fixed precedence.
    val out = UiState.outgoingCall
    val inc = UiState.incomingCall
    val active = UiState.activeCall
    // An outgoing call wins: if an incoming call is also set, it is not shown until `outgoingCall`
    // clears.
    if (out != null) {
        CallRingLayout(
            "Calling: ${if (out.video) "video" else "audio"} call", out.name, "",
            { AvatarThumb(140, imageBase64 = friendImage(out.peerId)) },
        ) { RoundButton(Icons.Filled.CallEnd, Color.Red) { CallManager.cancelOutgoing() } }
    } else if (inc != null) {
        CallRingLayout(
            "Incoming ${if (inc.video) "video" else "audio"} call", inc.name, "",
            { AvatarThumb(140, imageBase64 = friendImage(inc.peerId)) },
        ) {
            RoundButton(Icons.Filled.CallEnd, Color.Red) { CallManager.decline() }
            RoundButton(if (inc.video) Icons.Filled.Videocam else Icons.Filled.Call, Brand.onlineGreen) { CallManager.accept() }
        }
    } else if (active != null) {
        // When none of the three is set, nothing is composed.
        ActiveCallScreen(active)
    }
}

/**
 * Linear search of the friend list by id; null for a peer who is not a friend.
 */
private fun friendImage(peerId: String): String? = UiState.friends.firstOrNull { it.id == peerId }?.imageBase64

/** Black screen with a pulsing status line, the avatar, the name, a subtitle and the buttons. */
@Composable
private fun CallRingLayout(
    status: String,
    name: String,
    subtitle: String,
    avatar: @Composable () -> Unit,
    buttons: @Composable () -> Unit,
) {
    // The outer Box lets the button row sit at the bottom, separately from the top-anchored
    // Column.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CallShimmerText(status)
            Spacer(Modifier.height(8.dp))
            avatar()
            Spacer(Modifier.height(20.dp))
            Text(name, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            // The 1:1 ring screens pass an empty subtitle, so this line shows only for group
            // rings.
            if (subtitle.isNotEmpty()) Text(subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp)
        }
        Row(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp),
            horizontalArrangement = Arrangement.spacedBy(72.dp), verticalAlignment = Alignment.CenterVertically,
        ) { buttons() }
    }
}

/** The answered 1:1 call, laid out like the group call screen. */
@Composable
private fun ActiveCallScreen(c: CallItem) {
    val remote = UiState.remoteVideo
    val local = UiState.localVideo
    // Video counts as shown only when the remote camera flag is set and a remote source exists;
    // `myCameraOn` below follows the same rule for the local side.
    val videoShown = UiState.callRemoteCameraOn && remote != null
    val myCameraOn = UiState.callCameraOn && local != null
    // `palette(null)` resolves the current system's color, and this one value tints the badge, the
    // miniature and the chat disc.
    val systemColor = BrandTheme.palette(null).base
    // The top discs are drawn at 0.7 opacity over remote video, so less of the picture is hidden.
    val topAlpha = if (videoShown) 0.7f else 1f
    val kind = if (c.video) "video" else "audio"
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (videoShown) {
            VideoView(remote, modifier = Modifier.fillMaxSize())
            // The name badge sits 140dp above the bottom edge, clear of the controls, which move
            // to 56dp when video is shown.
            SystemBadge(
                c.name, systemColor,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 140.dp).widthIn(max = 260.dp),
                fillOpacity = 0.5f, textSize = 13f, muted = UiState.callRemoteMuted,
            )
        } else {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 24.dp).padding(top = 64.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // "Connecting" until `connected` becomes true, e.g. "Connecting video call" for a
                // video call that has not connected yet.
                val status = if (c.connected) "Connected $kind call" else "Connecting $kind call"
                Text(status, color = Color.White.copy(alpha = 0.6f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                Box(contentAlignment = Alignment.Center) {
                    AvatarThumb(140, imageBase64 = friendImage(c.peerId))
                    // The overlay box is 140dp, the same size as the avatar, so the muted mark
                    // covers it exactly.
                    if (UiState.callRemoteMuted) Box(Modifier.size(140.dp)) { MutedMicOverlay() }
                }
                Spacer(Modifier.height(16.dp))
                Text(c.name, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            }
        }
        // Own camera in the corner, mirrored.
        if (myCameraOn) {
            Box(Modifier.align(Alignment.TopEnd).padding(top = 64.dp, end = 14.dp)) {
                // Label "You"; the fill is 0.5 over remote video and `CAPSULE_ALPHA` otherwise.
                // The empty lambda means tapping the miniature does nothing.
                SelfMiniature(local, true, "You", systemColor, if (videoShown) 0.5f else CAPSULE_ALPHA, UiState.callMuted) {}
            }
        }
        // Hold marks: the other side holds us, or we hold them.
        val hold = when {
            // `callOnHold` is checked first, so when both flags are set only its message appears.
            UiState.callOnHold -> "${c.name} put the call on hold"
            UiState.callRemoteOnHold -> "The call is on hold"
            else -> null
        }
        if (hold != null) {
            // Drawn at the center of the screen as a yellow pill, above the video or the avatar.
            Text(
                hold, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.align(Alignment.Center).background(Brand.yellow, RoundedCornerShape(50))
                    .padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
        // Raised to 56dp over video, leaving room below the name badge's bottom padding.
        Row(
            Modifier.align(Alignment.BottomCenter).padding(bottom = if (videoShown) 56.dp else 40.dp),
            horizontalArrangement = Arrangement.spacedBy(36.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            val muted = UiState.callMuted
            // Muted gives a translucent disc with a white icon; unmuted gives a white disc with a
            // black icon.
            RoundButton(
                if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                if (muted) Color.White.copy(alpha = 0.15f) else Color.White,
                if (muted) Color.White else Color.Black,
            ) { CallManager.toggleMute() }
            // Ends the 1:1 call through `CallManager`; this screen does not change `UiState`
            // itself.
            RoundButton(Icons.Filled.CallEnd, Color.Red) { CallManager.endActive() }
        }
        // The top widgets, as on the group call screen: camera (with the picker while it is on),
        // minimize, chat and add people.
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().padding(horizontal = 28.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // With the camera off, the disc is 0.3 white over remote video and 0.18 otherwise, so
            // it stays visible on top of the picture.
            TopDisc(
                if (myCameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                if (myCameraOn) Color.White else Color.White.copy(alpha = if (videoShown) 0.3f else 0.18f),
                if (myCameraOn) Color.Black else Color.White, topAlpha,
            ) { CallManager.toggleCamera() }
            // The picker appears only while your own camera is on and a local source exists.
            if (myCameraOn) CameraPickerButton { cameraPicked(it) }
            // Minimizes the call screen while the call keeps running.
            TopDisc(Icons.Filled.KeyboardArrowDown, Brand.onlineGreen.copy(alpha = 0.85f), Color.White, topAlpha) {
                UiState.minimizeCall(true)
            }
            TopDisc(Icons.Filled.ChatBubble, systemColor.copy(alpha = 0.85f), Color.White, topAlpha) {
                // The call is minimized first, so the chat with this peer opens in the main UI
                // while the call goes on.
                UiState.minimizeCall(true)
                ChatManager.startChat(c.peerId, c.name)
            }
            TopDisc(Icons.Filled.Add, Brand.orange.copy(alpha = 0.85f), Color.White, topAlpha) {
                // Opens the add-people dialog with the current peer already in the set.
                UiState.dialog = Dialog.AddToCall(setOf(c.peerId))
            }
        }
    }
}
