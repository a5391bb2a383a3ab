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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.GroupCallManager
import club.sydelix.shared.GroupCallSession
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersClubSystems

/** Size of the local self miniature. */
private val MINIATURE_WIDTH = 150.dp
private val MINIATURE_HEIGHT = 200.dp

/** The translucent capsule alpha for self/labels. */
private const val CAPSULE_ALPHA = 0.7f

/**
 * The full-window group call screen: the video strips or the member list, the call controls
 * and the top widgets.
 */
@Composable
fun GroupCallScreen(sess: GroupCallSession) {
    val participants = UiState.groupParticipants
    val names = UiState.groupMemberNames
    val images = UiState.groupMemberImages
    // Our own id depends on the call's system, so it is looked up per session.
    val myId = PeersClubSystems.myIdFor(sess.systemId)
    // Ringing: we started the call and nobody has joined yet.
    val ringing = sess.isInitiator && participants.isEmpty()
    val kind = if (sess.video) "video" else "audio"
    // A call with an empty name is shown as "Group call".
    val groupName = sess.name.ifEmpty { "Group call" }
    // Ad hoc calls have no group record. Otherwise the group must match on both id and system.
    val groupImage = if (!sess.adhoc) {
        UiState.groups.firstOrNull { it.id == sess.groupId && it.systemId == sess.systemId }?.imageBase64
    } else null
    // The lone remote peer, if any; recomputed when the participants or the session change.
    val solo = remember(participants, sess) { GroupCallManager.soloPeerId() }
    val myMuted = UiState.groupMuted
    val local = UiState.groupLocalVideo
    val myCameraOn = UiState.groupCameraOn && local != null
    // Each participant is either a big strip (camera on) or a small cell (camera off), never both.
    val bigIds = participants.filter { camOn(sess, it) }
    val smallIds = participants.filter { !camOn(sess, it) }
    // Video layout needs someone connected and at least one camera on, local or remote. Otherwise
    // the status and member list are shown.
    val videoShown = !ringing && participants.isNotEmpty() && (myCameraOn || bigIds.isNotEmpty())
    val selfBig = remember { mutableStateOf(false) }
    val swapPartner = remember { mutableStateOf<String?>(null) } // big-row self swap (null = unswapped)
    // Turning the camera off hides the swap without clearing selfBig, so turning it back on
    // restores the big self view.
    val swapActive = selfBig.value && myCameraOn
    // The swap partner counts only while that peer still has the camera on; if they turned it off
    // or left, the swap falls back to self as an extra big strip.
    val partner = if (swapActive && bigIds.contains(swapPartner.value)) swapPartner.value else null
    // An empty id stands for self. With big ids [a, b] and partner b, the strips are [a, ""]; with
    // the swap active and no partner, they are ["", a, b].
    val strips = (bigIds.map { if (it == partner) "" else it })
        .let { if (swapActive && partner == null) listOf("") + it else it }
    val systemColor = BrandTheme.palette(sess.systemId).base
    // Top widgets and capsules turn translucent over video.
    val topAlpha = if (videoShown) 0.7f else 1f
    // Capsules over video use a lighter fill than the default capsule alpha.
    val capsuleFill = if (videoShown) 0.5f else CAPSULE_ALPHA

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        if (videoShown) {
            // One strip per camera-on participant; the self strip toggles the swap.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                for (pid in strips) {
                    // Keying by id keeps each strip's video view with its participant when strips
                    // are added, removed or swapped. Self appears at most once, so "" stays a
                    // unique key.
                    key(pid) {
                        // The self strip exists only while the swap is active, which requires the
                        // camera on and a local track. Only peer tracks can be null here.
                        val track = if (pid.isEmpty()) local else trackOf(sess, pid)
                        Box(
                            Modifier.weight(1f).fillMaxWidth().background(Brand.surfacePanel)
                                .then(if (pid.isEmpty()) Modifier.plainClickable { toggleSwap(myCameraOn, swapActive, bigIds, selfBig, swapPartner) } else Modifier),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (track != null) {
                                // The self tile is mirrored.
                                VideoView(track, mirrored = pid.isEmpty(), modifier = Modifier.fillMaxSize())
                            } else {
                                Icon(Icons.Filled.VideocamOff, null, Modifier.size(40.dp), Color.White.copy(alpha = 0.4f))
                            }
                            val name = if (pid.isEmpty()) "You" else nameOf(names, pid)
                            val muted = if (pid.isEmpty()) myMuted else isMuted(sess, pid)
                            // Name badge with the mute mark.
                            SystemBadge(
                                name,
                                systemColor,
                                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp)
                                    .widthIn(max = 260.dp),
                                fillOpacity = 0.5f,
                                textSize = 13f,
                                muted = muted,
                            )
                        }
                    }
                }
            }
        } else {
            // Ringing, or connected with nobody on camera: status, avatar, name and member list.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
                    .padding(top = if (ringing) 60.dp else 64.dp, bottom = 130.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (ringing) {
                    CallShimmerText("Ringing: setting up $kind group call")
                    Spacer(Modifier.height(8.dp))
                    CallGroupAvatar(groupImage)
                    Spacer(Modifier.height(20.dp))
                    Text(
                        groupName, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                    // While ringing nobody has joined, so the list shows the known member names
                    // except self, sorted case-insensitively.
                    CallMembersSection(names.keys.filter { it != myId }.map { Member(it, nameOf(names, it), imageOf(images, it)) }.sortedBy { it.name.lowercase() })
                } else if (solo != null) {
                    // A single remote peer: shown like a 1:1 call.
                    Text("Connected $kind call", color = Color.White.copy(alpha = 0.6f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    Box(contentAlignment = Alignment.Center) {
                        AvatarThumb(140, online = false, imageBase64 = imageOf(images, solo))
                        // A crossed mic overlaying the avatar.
                        if (isMuted(sess, solo)) {
                            Box(Modifier.size(140.dp)) { MutedMicOverlay() }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text(
                        nameOf(names, solo), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    )
                } else {
                    Text("Connected $kind group call", color = Color.White.copy(alpha = 0.6f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    CallGroupAvatar(groupImage)
                    Spacer(Modifier.height(20.dp))
                    Text(
                        groupName, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                    // Self is pinned first. Only the joined peers are sorted, case-insensitively
                    // by display name.
                    val roster = listOf(Member(myId, "You", Identity.imageBase64())) +
                        participants.map { Member(it, nameOf(names, it), imageOf(images, it)) }.sortedBy { it.name.lowercase() }
                    // The muted set holds the muted peers, plus our own id when we are muted.
                    CallMembersSection(roster, participants.filterTo(HashSet()) { isMuted(sess, it) } + setOfNotNull(if (myMuted) myId else null))
                }
            }
        }

        if (videoShown) {
            // The small cells: self first, then the peers without camera, three per row.
            Column(
                Modifier.align(Alignment.TopStart).padding(start = 14.dp, top = 64.dp, end = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Self always takes the first cell. With four peers off camera, the five cells
                // fill rows of 3 and 2.
                for (cells in (listOf("") + smallIds).chunked(3)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        for (pid in cells) {
                            if (pid.isNotEmpty()) {
                                CallNoVideoTile(nameOf(names, pid), systemColor, capsuleFill, muted = isMuted(sess, pid))
                            } else {
                                // While swapped, the self cell shows the partner's video, because
                                // the partner's big strip now shows self.
                                val partnerTrack = partner?.let { trackOf(sess, it) }
                                // Both the partner id and its track must be present. Otherwise the
                                // self cell falls through to the plain "You" tile.
                                if (swapActive && partner != null && partnerTrack != null) {
                                    SelfMiniature(partnerTrack, false, nameOf(names, partner), systemColor, capsuleFill, isMuted(sess, partner)) {
                                        toggleSwap(myCameraOn, swapActive, bigIds, selfBig, swapPartner)
                                    }
                                } else if (swapActive) {
                                    CallNoVideoTile(
                                        "You", systemColor, capsuleFill,
                                        Modifier.plainClickable { toggleSwap(myCameraOn, swapActive, bigIds, selfBig, swapPartner) },
                                        Icons.Filled.CloseFullscreen, "", myMuted,
                                    )
                                } else if (myCameraOn) {
                                    // The local track is non-null here, because myCameraOn is only
                                    // true when it is.
                                    SelfMiniature(local, true, "You", systemColor, capsuleFill, myMuted) {
                                        toggleSwap(myCameraOn, swapActive, bigIds, selfBig, swapPartner)
                                    }
                                } else {
                                    // Self with the camera off.
                                    CallNoVideoTile("You", systemColor, capsuleFill, muted = myMuted)
                                }
                            }
                        }
                    }
                }
            }
        }

        // The call controls: the mic toggle (hidden while ringing) and the red hang-up button.
        val bottom = if (videoShown) 56.dp else 40.dp
        Row(
            Modifier.align(Alignment.BottomCenter).padding(bottom = bottom),
            horizontalArrangement = Arrangement.spacedBy(36.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!ringing) {
                val micIcon = if (myMuted) Icons.Filled.MicOff else Icons.Filled.Mic
                val micBg = if (myMuted) Color.White.copy(alpha = 0.15f) else Color.White
                val micFg = if (myMuted) Color.White else Color.Black
                RoundButton(micIcon, micBg, micFg) { GroupCallManager.toggleMute() }
            }
            RoundButton(Icons.Filled.CallEnd, Color.Red) { GroupCallManager.leaveCall() }
        }
        if (ringing) {
            // Minimize button.
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = "Minimize",
                modifier = Modifier.align(Alignment.TopStart).padding(14.dp)
                    .size(30.dp).plainClickable { minimize() },
                tint = Color.White,
            )
        } else {
            // The top widgets: camera toggle (with the camera picker while it is on), minimize,
            // chat and add people.
            Row(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(horizontal = 28.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Camera ON: solid white disc with a black camera. Camera OFF: a semi
                    // transparent disc with a white crossed camera.
                    TopDisc(
                        icon = if (myCameraOn) Icons.Filled.Videocam else Icons.Filled.VideocamOff,
                        background = if (myCameraOn) Color.White else Color.White.copy(alpha = if (videoShown) 0.3f else 0.18f),
                        tint = if (myCameraOn) Color.Black else Color.White,
                        alpha = topAlpha,
                    ) { GroupCallManager.toggleCamera() }
                    if (myCameraOn) {
                        Box(Modifier.alpha(topAlpha)) {
                            CameraPickerButton { cameraPicked(it) }
                        }
                    }
                    // Translucent green disc: minimize.
                    TopDisc(
                        icon = Icons.Filled.KeyboardArrowDown,
                        background = Brand.onlineGreen.copy(alpha = 0.85f),
                        tint = Color.White,
                        alpha = topAlpha,
                    ) { minimize() }
                    // Translucent system-color disc: opens the chat for this call.
                    TopDisc(
                        icon = Icons.Filled.ChatBubble,
                        background = systemColor.copy(alpha = 0.85f),
                        tint = Color.White,
                        alpha = topAlpha,
                    ) { openChat(solo, sess, groupName, names) }
                    // Translucent orange disc: adding people.
                    TopDisc(
                        icon = Icons.Filled.Add,
                        background = Brand.orange.copy(alpha = 0.85f),
                        tint = Color.White,
                        alpha = topAlpha,
                    ) {
                        // Permission is checked before capacity, so a non-caller always sees the
                        // permission message, even when the call is full.
                        if (!GroupCallManager.mayAddParticipants()) {
                            UiState.showToast("Only the caller can add people to this call")
                        } else if (GroupCallManager.seatsLeft() <= 0) {
                            UiState.showToast("This call is full (4 people at most)")
                        } else {
                            // The dialog gets everyone already in the call, plus the external peer
                            // if there is one.
                            UiState.dialog = Dialog.AddToCall(participants.toSet() + setOfNotNull(sess.externalPeer))
                        }
                    }
                }
            }
        }
    }
}
