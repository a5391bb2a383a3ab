/*
 * Renders the full-window group call screen in Compose. It reads call state from UiState and the
 * GroupCallSession, and sends user actions to GroupCallManager, ChatManager and UiState.
 * GroupCallScreen splits the participants into camera-on ids, which get big strips, and camera-off
 * ids, which get small tiles. When video is shown it stacks the strips and lays a grid of corner
 * cells on top; otherwise it shows a ringing view, a 1:1-style view or a roster. Two remembered
 * states, selfBig and swapPartner, change only through toggleSwap and decide whether the local
 * feed takes a big strip. The accessors send the session's externalPeer to the 1:1 call fields of
 * UiState and every other id to the group maps.
 */
package club.sydelix.desktop

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.ChatManager
import club.sydelix.shared.GroupCallManager
import club.sydelix.shared.GroupCallSession
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersClubSystems
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlin.random.Random

/** Size of the local self miniature. */
private val MINIATURE_WIDTH = 150.dp
/**
 * These dimensions size both SelfMiniature and CallNoVideoTile, so every corner cell, video or
 * not, takes the same 150 by 200 dp footprint and the three-per-row grid stays aligned.
 */
private val MINIATURE_HEIGHT = 200.dp

/** The translucent capsule alpha for self/labels. */
internal const val CAPSULE_ALPHA = 0.7f

/**
 * The full-window group call screen: the video strips or the member list, the call controls
 * and the top widgets.
 */
@Composable
fun GroupCallScreen(sess: GroupCallSession) {
    val participants = UiState.groupParticipants
    val names = UiState.groupMemberNames
    val images = UiState.groupMemberImages
    // Our own id within this call's system; it keeps us out of the ringing member list and keys
    // our entry and mute mark in the connected roster.
    val myId = PeersClubSystems.myIdFor(sess.systemId)
    // Ringing: we started the call and nobody has joined yet.
    val ringing = sess.isInitiator && participants.isEmpty()
    // Used only in the status captions, for example "Connected video group call".
    val kind = if (sess.video) "video" else "audio"
    // The fallback title is used both as the heading and as the name passed to the group chat.
    val groupName = sess.name.ifEmpty { "Group call" }
    // Ad-hoc sessions never look up a group image; otherwise the group must match both the group
    // id and the system id. A miss yields null, and CallGroupAvatar then draws the Groups icon.
    val groupImage = if (!sess.adhoc) {
        UiState.groups.firstOrNull { it.id == sess.groupId && it.systemId == sess.systemId }?.imageBase64
    } else null
    // The lone remote peer, if any; recomputed when the participants or the session change.
    val solo = remember(participants, sess) { GroupCallManager.soloPeerId() }
    val myMuted = UiState.groupMuted
    val local = UiState.groupLocalVideo
    // The camera counts as on only when the flag is set and a local track exists, so a camera that
    // is switched on but has no track yet is drawn as off.
    val myCameraOn = UiState.groupCameraOn && local != null
    // camOn splits the participants into two disjoint lists: bigIds become full-width strips and
    // smallIds become tiles in the corner grid.
    val bigIds = participants.filter { camOn(sess, it) }
    val smallIds = participants.filter { !camOn(sess, it) }
    // Video layout needs a connected call with at least one participant and at least one camera
    // on. For example, with two peers both camera-off and our camera on, it is true: with no swap
    // the strip column is empty and only the corner grid with our miniature shows.
    val videoShown = !ringing && participants.isNotEmpty() && (myCameraOn || bigIds.isNotEmpty())
    // Both swap states survive recomposition through remember and are changed only by toggleSwap.
    val selfBig = remember { mutableStateOf(false) }
    val swapPartner = remember { mutableStateOf<String?>(null) } // big-row self swap (null = unswapped)
    // Turning our camera off disables the swap without clearing selfBig, so the swap takes effect
    // again when the camera comes back on.
    val swapActive = selfBig.value && myCameraOn
    // The chosen partner counts only while it is still among the camera-on peers. If that peer
    // leaves or turns the camera off, partner becomes null; contains(null) is false when no
    // partner was picked.
    val partner = if (swapActive && bigIds.contains(swapPartner.value)) swapPartner.value else null
    // The empty string stands for self throughout. Example: with bigIds [a, b] and partner b,
    // strips is [a, ""] and b moves to the corner. With an active swap but no partner, for
    // instance bigIds was empty when the swap started, strips becomes ["", ...]. The empty string
    // is either substituted or prepended, never both, so it appears at most once.
    val strips = (bigIds.map { if (it == partner) "" else it })
        .let { if (swapActive && partner == null) listOf("") + it else it }
    // The system's base color tints every name badge and the chat disc.
    val systemColor = BrandTheme.palette(sess.systemId).base
    // Top widgets and capsules turn translucent over video.
    val topAlpha = if (videoShown) 0.7f else 1f
    // Capsules over video use 0.5 fill; without video they use the shared CAPSULE_ALPHA of 0.7.
    val capsuleFill = if (videoShown) 0.5f else CAPSULE_ALPHA

    // The children are drawn in order, so the strips or roster sit at the bottom, then the corner
    // grid, the controls and the top widgets above them.
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        if (videoShown) {
            // One strip per camera-on participant; the self strip toggles the swap.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                for (pid in strips) {
                    // Keying by id keeps each strip's composition, including its VideoView,
                    // attached to the same participant when a swap reorders the list.
                    key(pid) {
                        // A strip can have no track yet, for example before a peer's video
                        // arrives; it then shows the VideocamOff icon instead of video.
                        val track = if (pid.isEmpty()) local else trackOf(sess, pid)
                        // weight(1f) divides the height equally between the strips. Only the self
                        // strip is clickable, and tapping it undoes the swap.
                        Box(
                            Modifier.weight(1f).fillMaxWidth().background(Brand.surfacePanel)
                                .then(if (pid.isEmpty()) Modifier.plainClickable { toggleSwap(myCameraOn, swapActive, bigIds, selfBig, swapPartner) } else Modifier),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (track != null) {
                                // The self tile is mirrored.
                                VideoView(track, mirror = pid.isEmpty(), modifier = Modifier.fillMaxSize())
                            } else {
                                Icon(Icons.Filled.VideocamOff, null, Modifier.size(40.dp), Color.White.copy(alpha = 0.4f))
                            }
                            val name = if (pid.isEmpty()) "You" else nameOf(names, pid)
                            // Self reads the local mute flag; peers go through isMuted, which
                            // distinguishes the external peer.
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
                // While ringing nobody has joined, so the member list is built from every known
                // member name except ours, sorted case-insensitively, with no mute marks.
                if (ringing) {
                    CallShimmerText("Ringing: setting up $kind group call")
                    Spacer(Modifier.height(8.dp))
                    CallGroupAvatar(groupImage)
                    Spacer(Modifier.height(20.dp))
                    Text(
                        groupName, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                    CallMembersSection(names.keys.filter { it != myId }.map { Member(it, nameOf(names, it), imageOf(images, it)) }.sortedBy { it.name.lowercase() })
                } else if (solo != null) {
                    // A single remote peer: shown like a 1:1 call.
                    Text("Connected $kind call", color = Color.White.copy(alpha = 0.6f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    // The overlay box is fixed at 140 dp to match the avatar, so MutedMicOverlay
                    // computes 140 × 0.27 = 37.8 dp, which lies inside its 36–52 range.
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
                    // Self always comes first with our own identity image, followed by the
                    // participants sorted by lowercase name.
                    val roster = listOf(Member(myId, "You", Identity.imageBase64())) +
                        participants.map { Member(it, nameOf(names, it), imageOf(images, it)) }.sortedBy { it.name.lowercase() }
                    // The mute set combines the muted participants with our own id when we are
                    // muted, so the roster tiles can mark both.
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
                // Self (the empty id) always takes the first cell, then come the camera-off peers,
                // three to a row. Example: smallIds [a, b, c, d] gives rows ["", a, b] and [c, d].
                for (cells in (listOf("") + smallIds).chunked(3)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        for (pid in cells) {
                            if (pid.isNotEmpty()) {
                                CallNoVideoTile(nameOf(names, pid), systemColor, capsuleFill, muted = isMuted(sess, pid))
                            } else {
                                val partnerTrack = partner?.let { trackOf(sess, it) }
                                // While swapped, the self cell shows the partner's feed unmirrored
                                // with the partner's name and mute state; tapping it swaps back.
                                // If the partner's track is missing, the next branch applies
                                // instead.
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
            // The mic toggle appears only after someone has joined, while the hang-up button is
            // always present and calls leaveCall.
            if (!ringing) {
                val micIcon = if (myMuted) Icons.Filled.MicOff else Icons.Filled.Mic
                // A muted mic shows a faint disc with a white crossed icon; an unmuted mic shows a
                // white disc with a black icon.
                val micBg = if (myMuted) Color.White.copy(alpha = 0.15f) else Color.White
                val micFg = if (myMuted) Color.White else Color.Black
                RoundButton(micIcon, micBg, micFg) { GroupCallManager.toggleMute() }
            }
            RoundButton(Icons.Filled.CallEnd, Color.Red) { GroupCallManager.leaveCall() }
        }
        // While ringing, only a bare minimize arrow appears at the top; the camera, chat and
        // add-people discs need a connected call.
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
                    // The picker is offered only while our camera is on, and a chosen device goes
                    // to cameraPicked.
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
                    ) { openCallChat(solo, sess, groupName, names) }
                    // Translucent orange disc: adding people.
                    TopDisc(
                        icon = Icons.Filled.Add,
                        background = Brand.orange.copy(alpha = 0.85f),
                        tint = Color.White,
                        alpha = topAlpha,
                    ) {
                        // The checks run in order: permission first, then free seats, and only
                        // then the AddToCall dialog. The dialog receives the ids already in the
                        // call, with the external peer included when the session has one.
                        if (!GroupCallManager.mayAddParticipants()) {
                            UiState.showToast("Only the caller can add people to this call")
                        } else if (GroupCallManager.seatsLeft() <= 0) {
                            UiState.showToast("This call is full (4 people at most)")
                        } else {
                            UiState.dialog = Dialog.AddToCall(participants.toSet() + setOfNotNull(sess.externalPeer))
                        }
                    }
                }
            }
        }
    }
}

// Round button of the call screen's top bar, faded by the given alpha.
@Composable
internal fun TopDisc(icon: ImageVector, background: Color, tint: Color, alpha: Float, onClick: () -> Unit) {
    // The alpha is applied to a wrapping Box, so the whole 44 dp RoundButton, disc and icon
    // together, fades over video.
    Box(Modifier.alpha(alpha)) { RoundButton(icon, background, tint, 44, onClick) }
}

// Centered white caption whose opacity pulses between 0.45 and 1.
@Composable
internal fun CallShimmerText(text: String) {
    val pulse = rememberInfiniteTransition()
    // Each leg takes 900 ms with linear easing, and the Reverse mode runs 0.45 → 1 → 0.45, so a
    // full pulse lasts 1.8 seconds.
    val shimmerAlpha by pulse.animateFloat(
        0.45f,
        1f,
        infiniteRepeatable(tween(900, easing = LinearEasing), repeatMode = RepeatMode.Reverse),
    )
    Text(text, color = Color.White.copy(alpha = shimmerAlpha), fontSize = 17.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
}

/**
 * A 140 dp circular group avatar with a yellow-to-orange gradient ring: the decoded image is
 * cropped to the circle, and without an image the orange Groups icon is drawn.
 */
@Composable
private fun CallGroupAvatar(imageBase64: String?) {
    val bitmap = rememberBase64Image(imageBase64)
    Box(
        modifier = Modifier.size(140.dp).clip(CircleShape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(3.dp, Brush.linearGradient(listOf(Brand.yellow, Brand.orange)), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = Icons.Filled.Groups,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = Brand.orange,
            )
        }
    }
}

/**
 * Small dark-circle "muted" glyph used as a self-mute marker.
 */
@Composable
fun MutedMicGlyph(size: Dp, alpha: Float = 0.7f) {
    // The icon is 0.74 of the disc size; for example, a 20 dp glyph holds a 14.8 dp MicOff icon.
    Box(
        modifier = Modifier.alpha(alpha).size(size)
            .background(Color.Black.copy(alpha = 0.5f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.MicOff,
            contentDescription = "Muted",
            modifier = Modifier.size(size * 0.74f),
            tint = Color.White,
        )
    }
}

/**
 * Renders a translucent dark overlay with a center-aligned MicOff glyph.
 * The glyph is kept at a sane fraction of the inscribed tile rect on both
 * narrow and wide tiles.
 */
@Composable
fun MutedMicOverlay(alpha: Float = 0.70f) {
    // Sized to the inscribed circle (~52dp glyph). BoxWithConstraints lets us
    // scale the glyph down on very narrow tiles.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 0.27 of the tile's smaller side, clamped to 36–52 dp. Example: a 300 × 180
        // tile gives 48.6 dp, a 100 dp-wide tile is raised to 36 dp, and a 400 dp square is capped
        // at 52 dp.
        val glyph = (maxWidth.value.coerceAtMost(maxHeight.value) * 0.27f).coerceIn(36f, 52f)
        // The disc darkens from 0.55 to 0.6 once alpha reaches 0.74, so the default alpha of 0.70
        // gets the 0.55 background.
        Box(
            modifier = Modifier.size(glyph.dp).alpha(alpha)
                .background(Color.Black.copy(alpha = if (alpha < 0.74f) 0.55f else 0.6f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.MicOff,
                contentDescription = "Muted",
                modifier = Modifier.size((glyph * 0.74f).dp),
                tint = Color.White,
            )
        }
    }
}

// Members section of the group call: a heading, then member tiles four to a row,
// each with its avatar, muted marker and name.
@Composable
private fun CallMembersSection(members: List<Member>, mutedIds: Set<String> = emptySet()) {
    // An empty list draws nothing at all, neither the spacer nor the heading.
    if (members.isEmpty()) return
    Spacer(Modifier.height(12.dp))
    Box(
        modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Members", color = Color.White, fontSize = 15.sp, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            // Example: six members give a row of four and a row of two, and the second row is
            // padded with two weighted spacers.
            members.chunked(4).forEach { chunk ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    chunk.forEach { m ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .background(Color.White.copy(alpha = 0.07f)).padding(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Each tile decodes its own member image; a null result falls back to
                            // the Person icon.
                            val bitmap = rememberBase64Image(m.imageBase64)
                            Box(
                                Modifier.fillMaxWidth().aspectRatio(1f)
                                    .clip(CircleShape).background(Brand.orange.copy(alpha = 0.2f))
                                    .border(1.5.dp, Brand.orange, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (bitmap != null) {
                                    Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                } else {
                                    Icon(Icons.Filled.Person, null, Modifier.size(26.dp), tint = Brand.orange)
                                }
                                // The overlay is drawn after the image or icon, so it sits on top
                                // inside the same clipped circle.
                                if (m.uuid in mutedIds) MutedMicOverlay()
                            }
                            Spacer(Modifier.height(5.dp))
                            // minLines and maxLines are both 2, so every name takes exactly two
                            // lines and the tiles in a row end at the same height.
                            Text(
                                m.name,
                                color = Color.White,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                minLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                    // Pad a short last row so tiles keep the same width
                    repeat(4 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

// Self-view miniature: the local video feed with a badge on top, in a clickable rounded frame.
@Suppress("LongParameterList")
@Composable
internal fun SelfMiniature(
    track: VideoTrack,
    mirror: Boolean,
    badge: String,
    color: Color,
    fill: Float,
    muted: Boolean,
    onClick: () -> Unit,
) {
    // The frame is clipped before the border and click handler, so the video corners are rounded
    // and the whole 150 × 200 area is clickable. Callers pass mirror = true for our own feed and
    // false for a swapped-in partner.
    Box(
        modifier = Modifier
            .size(MINIATURE_WIDTH, MINIATURE_HEIGHT)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .plainClickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        VideoView(track = track, mirror = mirror, modifier = Modifier.fillMaxSize())
        SystemBadge(
            text = badge,
            color = color,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 6.dp)
                .padding(horizontal = 4.dp),
            fillOpacity = fill,
            muted = muted,
        )
    }
}

// Placeholder tile for a participant without video: icon, optional caption and a badge on top.
@Composable
private fun CallNoVideoTile(
    badge: String, color: Color, fill: Float, modifier: Modifier = Modifier,
    icon: ImageVector = Icons.Filled.VideocamOff, caption: String = "No Video",
    muted: Boolean = false,
) {
    // The caller's modifier is applied first, so a clickable passed in covers the whole tile.
    Box(
        modifier = modifier
            .size(MINIATURE_WIDTH, MINIATURE_HEIGHT)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF212121))
            .border(1.dp, Color.White.copy(alpha = 0.3f), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, Modifier.size(30.dp), Color.White.copy(alpha = 0.4f))
            // An empty caption drops the text line; the swapped-self tile uses this to show only
            // the CloseFullscreen icon.
            if (caption.isNotEmpty()) {
                Text(
                    caption,
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }
        }
        SystemBadge(
            text = badge,
            color = color,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 6.dp).padding(horizontal = 4.dp),
            fillOpacity = fill,
            muted = muted,
        )
    }
}

// ------- Group call participant accessors -------
private fun camOn(sess: club.sydelix.shared.GroupCallSession, pid: String): Boolean =
    if (pid == sess.externalPeer) UiState.callRemoteCameraOn
    else GroupCallManager.isCameraOn(pid, UiState.groupRemoteCameras)

/**
 * Like camOn and isMuted, the external peer reads the 1:1 call's remote video, while every other
 * id is looked up in the group video map; an absent entry yields null.
 */
private fun trackOf(sess: club.sydelix.shared.GroupCallSession, pid: String): dev.onvoid.webrtc.media.video.VideoTrack? =
    if (pid == sess.externalPeer) UiState.remoteVideo
    else UiState.groupRemoteVideos[pid]

/**
 * The external peer's mute comes from the 1:1 call flag; other peers are muted when they are in
 * the group mute set.
 */
private fun isMuted(sess: club.sydelix.shared.GroupCallSession, pid: String): Boolean =
    if (pid == sess.externalPeer) UiState.callRemoteMuted
    else pid in UiState.groupRemoteMuted

/** Room-provided names and images win; a loaded friend's entry is the fallback. */
private fun nameOf(names: Map<String, String>, pid: String): String =
    names[pid]?.takeIf { it.isNotEmpty() }
        ?: UiState.friends.firstOrNull { it.id == pid }?.name?.takeIf { it.isNotEmpty() } ?: "Peer"
/**
 * Unlike nameOf, an entry present in the room image map is used as is, before the friend's image;
 * with neither, the result is null.
 */
private fun imageOf(images: Map<String, String>, pid: String): String? =
    images[pid] ?: UiState.friends.firstOrNull { it.id == pid }?.imageBase64

// Self-view swap. `selfBig` = our own camera occupies the big tile; `swapPartner` = the
// partner shown in the small corner while swapped. Only does anything while our camera is on:
// an active swap is undone, otherwise a random big-tile partner is picked and we go big.
private fun toggleSwap(
    myCameraOn: Boolean,
    swapActive: Boolean,
    bigIds: List<String>,
    selfBig: MutableState<Boolean>,
    swapPartner: MutableState<String?>,
) {
    // With our camera off, taps do nothing; swapActive is the caller's value at composition time.
    if (!myCameraOn) return
    if (swapActive) {
        selfBig.value = false
    } else {
        // randomOrNull returns null when no peer has a camera on. The self strip then goes on top
        // of an otherwise empty strip column, and the corner cell shows the CloseFullscreen tile.
        swapPartner.value = bigIds.randomOrNull(Random)
        selfBig.value = true
    }
}

/**
 * minimizeCall(true) is called before any chat opens, so the call screen does not cover the chat.
 */
private fun minimize() { UiState.minimizeCall(true) }

private fun openCallChat(
    solo: String?,
    sess: GroupCallSession,
    groupName: String,
    names: Map<String, String>,
) {
    // With exactly one remote peer, the chat is a 1:1 chat with that peer under its resolved name.
    // An ad-hoc call with no single partner only shows a toast and does not minimize. Any other
    // call opens the group chat for the session's group and system.
    if (solo != null) {
        minimize()
        ChatManager.startChat(solo, nameOf(names, solo))
    } else if (sess.adhoc) {
        // An ad-hoc call without a single partner has no group chat to open.
        UiState.showToast("This call has no group chat")
    } else {
        minimize()
        ChatManager.startGroupChat(sess.groupId, groupName, sess.systemId)
    }
}

/** The minimized-bubble muted-mic glyph, sized to 0.88 of half the smaller bubble dimension. */
@Composable
private fun BoxWithConstraintsScope.MutedMicOverlayContent(alpha: Float) {
    // Example: an 80 × 120 bubble uses 80, so the glyph is 40 × 0.88 = 35.2 dp.
    val minDim = if (maxWidth < maxHeight) maxWidth else maxHeight
    MutedMicGlyph(size = (minDim / 2) * 0.88f, alpha = alpha)
}
