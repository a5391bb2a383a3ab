/*
 * Compose dialogs that show a peer's profile and a group's profile, plus small shared pieces: a
 * mute bell, a muted marker and a header toggle button. Each dialog keeps its UI state in
 * remembered MutableState holders and passes those holders to private body composables and plain
 * helper functions, which write to them from click callbacks. A nullable confirm string in each
 * dialog chooses which confirmation sheet is drawn after the main panel. Confirming runs a helper
 * that first resets confirm to null, then calls FriendManager, ChatManager, GroupManager or
 * UiState and usually closes the dialog. Remote data comes from PeersApi inside LaunchedEffect
 * blocks, and the group member list is reloaded whenever GroupManager reports that members have
 * changed.
 */
package club.sydelix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import club.sydelix.shared.FriendManager
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import club.sydelix.shared.GroupManager
import java.util.Locale
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.offset
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import club.sydelix.shared.ContactMute
import androidx.compose.ui.unit.Dp
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import club.sydelix.shared.PendingInvites
import java.util.HashSet
import androidx.compose.foundation.Image
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Replay
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import club.sydelix.shared.ChatManager
import androidx.compose.material.icons.filled.Delete
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.TextUnit
import kotlin.Pair
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.material.icons.filled.Groups

// Shows a peer's profile (or, in preview, the user's own profile as others see it), with the
// friend actions and the confirm, report and image viewer dialogs they open.
@Composable
fun ProfileDialog(peerId: String, fromChat: Boolean, onClose: () -> Unit, preview: Boolean = false) {
    // Photo tiles use this scope to launch video playback, so a running playback call belongs to
    // the dialog's composition.
    val scope = rememberCoroutineScope()
    // Looked up again on every recomposition; it is null for peers who aren't friends. In preview,
    // isFriend is forced to false even when the id matches a friend.
    val friend = UiState.friends.firstOrNull { it.id == peerId }
    val isFriend = friend != null && !preview
    // Read only once, on first composition, because remember has no key here. It supplies the
    // account name that tells a custom friend name apart from the peer's own name.
    val profile = remember { FriendManager.friends.value.firstOrNull { it.uuid == peerId } }
    // Initial values come from Identity in preview and from the cached friend otherwise. For any
    // other peer they stay empty or null until the LaunchedEffect below fills them in.
    val name = remember { mutableStateOf(if (preview) Identity.name() else friend?.name ?: "") }
    val about = remember { mutableStateOf(if (preview) Identity.aboutMe() else friend?.aboutMe ?: "") }
    val image = remember { mutableStateOf(if (preview) Identity.imageBase64() else friend?.imageBase64) }
    // Starts as two empty lists, so the image grid shows only the avatar picture, if any, until
    // peerImages returns.
    val aboutImages = remember { mutableStateOf(PeersApi.PeerImages(emptyList(), emptyList())) }
    val renaming = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    // Holds "report", "unfriend" or "clear" to choose the sheet drawn below; null means no sheet
    // is open.
    val confirm = remember { mutableStateOf<String?>(null) }
    // Base64 of the image being shown full size; null means the viewer is closed.
    val viewing = remember { mutableStateOf<String?>(null) }
    val accountName = profile?.accountName ?: ""
    // For example, account name "Anna" with displayed name "Annie" gives true, which shows "Anna"
    // in grey and offers the restore icon. An empty account name always gives false.
    val hasCustomName = accountName.isNotEmpty() && accountName != readName(name)

    // Keyed on peerId, so the fetch runs once per peer and restarts if the dialog is reused for a
    // different id.
    LaunchedEffect(peerId) {
        val me = Identity.peerId()
        // Peers that aren't friends have no cached profile, so it is fetched here.
        if (friend == null && !preview) PeersApi.getPeer(peerId, me).onSuccess {
            // Only a successful fetch writes the fields. On failure they keep their empty initial
            // values, so the name falls back to "Peer" in the body.
            writeName(name, it.name); writeAbout(about, it.aboutMe); writeImage(image, it.imageBase64)
        }
        // About-me images are fetched for every case, including friends and preview. The result
        // replaces the empty default in one write.
        writeAboutImages(aboutImages, PeersApi.peerImages(peerId, me))
    }

    // The trailing heart and bell are passed only for friends; strangers and the preview get a
    // plain header.
    ModalPanel(
        if (preview) "Your profile — as others see it" else "Profile", 560, onClose,
        trailing = if (isFriend) {{ profileDialogTrailing(friend, confirm, peerId) }} else null
    ) {
        // The state holders are passed down as holders, not values, so the body's callbacks can
        // write back into this dialog's state.
        profileDialogContent(friend, hasCustomName, accountName, preview, fromChat, isFriend, image, viewing,
            renaming, peerId, name, renameText, about, onClose, aboutImages, scope, confirm)
    }

    // Each confirm value maps to exactly one sheet, emitted after the panel. null, or any other
    // string, draws no sheet.
    val c = readConfirm(confirm)
    when {
        c == "report" -> ReportDialog(readName(name),
            { writeConfirm(confirm, null) },
            { reason -> reportAndClose(peerId, onClose, confirm, reason) })
        // Reached from both the trailing heart icon and the orange slide control in the body.
        c == "unfriend" -> BrandConfirmDialog(
            title = "Unfriend",
            subject = readName(name),
            message = "Are you sure you want to unfriend this Peer?",
            confirmLabel = "Unfriend",
            onDismiss = { writeConfirm(confirm, null) },
            onConfirm = { unfriendPeer(peerId, onClose, confirm) })
        // Only the slide control shown when the dialog was opened from a chat sets "clear".
        c == "clear" -> BrandConfirmDialog(
            title = "Delete Chat history with",
            subject = readName(name),
            message = "If you continue, all your chats, messages, and shared content—including photos, audio messages, videos, and files—will be permanently deleted. This action cannot be undone. Because PEERS.CLUB does not store recoverable copies of your data, your chat history cannot be restored.",
            confirmLabel = "Delete permanently",
            accent = Color.Red.copy(alpha = 0.85f),
            onDismiss = { writeConfirm(confirm, null) },
            onConfirm = { clearChatHistory(peerId, onClose, confirm) })
    }

    // The viewer is emitted last. Closing it writes null back, which removes it on the next
    // recomposition.
    readViewing(viewing)?.let { ImageViewerDialog(it) { writeViewing(viewing, null) } }
}

/**
 * Thin accessors used by the callbacks above; each reads or writes one holder's value and has no
 * other effect.
 */
private fun readName(name: MutableState<String>): String = name.value
private fun writeName(name: MutableState<String>, v: String) { name.value = v }
private fun writeAbout(about: MutableState<String>, v: String) { about.value = v }
private fun writeImage(image: MutableState<String?>, v: String?) { image.value = v }
private fun writeAboutImages(aboutImages: MutableState<PeersApi.PeerImages>, v: PeersApi.PeerImages) { aboutImages.value = v }
private fun readConfirm(confirm: MutableState<String?>): String? = confirm.value
private fun writeConfirm(confirm: MutableState<String?>, v: String?) { confirm.value = v }
private fun readViewing(viewing: MutableState<String?>): String? = viewing.value
private fun writeViewing(viewing: MutableState<String?>, v: String?) { viewing.value = v }

private val allReportReasons = listOf("Spam", "Harassment or bullying", "Inappropriate content", "Impersonation", "Other")

/**
 * The four reasons offered as chips. The chosen string is passed unchanged to onReport and from
 * there to UiState.reportPeer.
 */
private val reportReasons = listOf(
    "Inappropriate photos",
    "Offensive behavior",
    "Not really online",
    "Something else",
)

/**
 * The report-Peer sheet: a full-screen scrim with a centred panel showing the reported name,
 * a prompt, one chip per report reason, and a cancel chip. Tapping a reason passes it to [onReport].
 */
@Composable
private fun ReportDialog(name: String, onCancel: () -> Unit, onReport: (reason: String) -> Unit) {
    // Backdrop dims the screen and cancels on taps outside the panel.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)).plainClickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        // The panel is fixed at 360dp wide whatever the window size, and is centred by the scrim
        // Box.
        Column(
            modifier = Modifier
                .width(360.dp)
                .background(Brand.surfaceOverlay, RoundedCornerShape(18.dp))
                .border(1.dp, Color.White.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
                .plainClickable(onClick = {}) // swallow taps so they don't fall through to the scrim
                .padding(20.dp),
        ) {
            Text(
                text = buildAnnotatedString {
                    append("Report ")
                    // An empty name falls back to "this Peer", so the title never ends with a bare
                    // "Report ".
                    withStyle(SpanStyle(color = Brand.yellow)) { append(name.ifEmpty { "this Peer" }) }
                },
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "What's wrong? Reports are reviewed within 24 hours.",
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 14.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 18.dp),
            )
            // The Spacer adds 8dp between the two 10dp gaps around it, so Cancel sits 28dp below
            // the last reason chip.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                reportReasons.forEach { reason ->
                    ReportChip(title = reason, icon = Icons.Filled.Flag) { onReport(reason) }
                }
                Spacer(Modifier.height(8.dp))
                ReportChip(title = "Cancel", icon = Icons.Filled.Close, onClick = onCancel)
            }
        }
    }
}

// ReportChip composable: a clickable white-tinted chip that holds an icon and a title.
@Composable
private fun ReportChip(title: String, icon: ImageVector, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().height(44.dp).background(Color.White.copy(0.12f), RoundedCornerShape(12.dp))
        .plainClickable(onClick = onClick),
    horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
) {
    // The icon has no content description; the title text carries the meaning for accessibility.
    Icon(icon, null, Modifier.size(17.dp), tint = Color.White)
    Spacer(Modifier.width(7.dp)); Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Profile of a group: its members (loaded from the server), the invite panel, and the confirm
 * dialogs for resend, delete, clear and leave.
 */
@Composable
fun GroupProfileDialog(groupId: Int, fromChat: Boolean, onClose: () -> Unit) {
    // The UI-side group item supplies the name, the admin flag, the image and the chat key. When
    // it is null the name falls back to "Group" and isAdmin is false.
    val group = UiState.groups.firstOrNull { it.id == groupId }
    // Collected as state, so this dialog recomposes whenever GroupManager emits a new list; the
    // server-side profile gives the about text, the admin uuid and the systemId.
    val groups by GroupManager.groups.collectAsState()
    val groupProfile = groups.firstOrNull { it.id == groupId }          // server-side profile of the group

    // Members of the group (fetched from the server, reloaded whenever the members change).
    val membersState = remember { mutableStateOf(listOf<PeersApi.PeerProfile>()) }
    val members by membersState
    val confirmState = remember { mutableStateOf<String?>(null) }
    var confirm by confirmState   // "leave" | "clear" | "clearMine" | "delete" | "resend:<uuid>"
    val inviteMoreState = remember { mutableStateOf(false) }      // in the "+1" invite panel
    var invitingMore by inviteMoreState
    // Admin editing of the about-us text.
    val editingAbout = remember { mutableStateOf(false) }
    val aboutDraft = remember { mutableStateOf("") }
    val armedMember = remember { mutableStateOf<String?>(null) }   // member showing the kick "x"
    // Pending invitees (invited but not yet accepted).
    val pendingInviteesState = remember { mutableStateOf(listOf<PeersApi.PeerProfile>()) }
    val pendingInvitees by pendingInviteesState

    // The local peer id is used both to fetch members and to label the user's own tile as "You".
    val me = Identity.peerId()
    val isAdmin = group?.isAdmin ?: false
    // Empty while the profile isn't loaded. Then no member matches, so the sort puts nobody first
    // and the admin line falls back to "The admin".
    val adminUuid = groupProfile?.adminUuid.orEmpty()
    val name = group?.name ?: "Group"
    val about = groupProfile?.aboutUs.orEmpty()
    val adminMember = members.firstOrNull { it.uuid == adminUuid }
    // For example, an admin member named "Lea" gives "Lea is Group admin"; a missing member or an
    // empty name gives "The admin is Group admin".
    val adminNickname = adminMember?.name?.takeIf { it.isNotEmpty() } ?: "The admin"

    // Load members, and reload them whenever the group's members change.
    LaunchedEffect(groupId, groupProfile) {
        // A successful fetch sorts the list and also prunes pending invites against it. On failure
        // the member list keeps its previous value.
        PeersApi.getGroupMembers(me, groupId).onSuccess {
            membersState.value = groupProfileDialogSorted(adminUuid, it)
            groupProfileDialogRefreshPending(groupId, groupProfile, pendingInviteesState, it)
        }
        // The collection runs inside the effect, so it is cancelled and restarted with a fresh
        // collector whenever groupId or groupProfile changes. The collector gets the same state
        // holders and adminUuid as the initial load.
        GroupManager.membersChanged.collect(GroupProfileCollector(groupId, me, adminUuid, membersState, groupProfile, pendingInviteesState))
    }

    // If the group disappears, close.
    LaunchedEffect(UiState.groups.toList()) {
        if (UiState.groups.none { it.id == groupId }) onClose()
    }

    // The invite panel replaces the whole dialog while it is open. Current members are excluded
    // from picking.
    if (invitingMore) {     // the "+1" panel: pick peers to invite
        // Only current members are excluded from picking; the picked ids are matched back to
        // UiState.friends to build the profiles sent with the invite.
        FriendPickPanel(
            title = "Invite to $name",
            exclude = members.map { it.uuid }.toSet(),
            onClose = { invitingMore = false },
        ) { picked, note ->
            val sel = UiState.friends.filter { it.id in picked }
                .map { PeersApi.PeerProfile(uuid = it.id, name = it.name, aboutMe = it.aboutMe, imageBase64 = it.imageBase64) }
            // An empty selection sends nothing, but the panel still closes on the next line either
            // way.
            if (sel.isNotEmpty()) inviteMembers(groupId, name, sel, note)
            invitingMore = false
        }
        // The early return skips the ModalPanel and every confirm sheet while the picker is open.
        // They come back on the first recomposition after invitingMore turns false.
        return
    }

    // The mute bell appears only when the UI-side group item exists, because it needs the item's
    // key and systemId.
    ModalPanel("Group", 560, onClose, trailing = group?.let { { groupMuteBell(it) } }) {
        GroupProfileBody(group, groupId, name, membersState, pendingInviteesState, adminUuid, adminNickname, isAdmin, me,
            fromChat, about, onClose, groupProfile, editingAbout, aboutDraft, inviteMoreState, armedMember, confirmState)
    }

    // Shared by the "delete" and "clear" sheets; the other sheets use their own wording.
    val historyMsg = "If you continue, all Group chats, messages, and shared content—including photos, audio messages, videos, and files will be permanently deleted. This action cannot be undone. Because PEERS.CLUB does not store recoverable copies of your data, your chat history cannot be restored."
    // Confirm is either a plain action name or "resend:" followed by a peer uuid; null draws
    // nothing.
    confirm?.let { action ->
        // Re-sending an invitation: an action, not a destructive leave — green, no "delete history".
        if (action.startsWith("resend:")) {
            // For example, "resend:abc" gives the uuid "abc", which is looked up among the pending
            // invitees for the display name.
            val peerUuid = action.removePrefix("resend:")
            // An invitee who is missing from the pending list or has an empty name is shown as
            // "This Peer".
            val peerName = pendingInvitees.firstOrNull { it.uuid == peerUuid }?.name?.takeIf { it.isNotEmpty() } ?: "This Peer"
            BrandConfirmDialog(
                title = "Resend the invite to",
                subject = peerName,
                message = "$peerName hasn’t accepted the group invitation yet.",
                confirmLabel = "Resend",
                accent = Brand.green.copy(alpha = 0.9f),
                confirmTextColor = Color.Black,
                onDismiss = { confirm = null },
            ) { resendInviteAction(groupProfile, confirmState, peerUuid) }
            // Leaves the let block, so the when below never sees a resend value.
            return@let
        }
        // "delete" and "clear" are set only by the admin's slide control, and "clearMine" and
        // "leave" only by a non-admin's. Any other value draws nothing.
        when (action) {
            "clearMine" -> BrandConfirmDialog(
                title = "Delete ALL your own messages from",
                subject = name,
                message = "Your messages and shared content — including photos, audio messages, videos, and documents — will be removed from this Group for ALL members. Messages from other members are not affected. This action cannot be undone.",
                confirmLabel = "Delete my messages",
                accent = Color.Red.copy(alpha = 0.85f),
                onDismiss = { confirm = null },
            ) { clearOwnMessagesAction(groupId, onClose, confirmState) }

            "delete" -> BrandConfirmDialog(
                title = "Delete the group",
                subject = name,
                message = historyMsg,
                confirmLabel = "Delete Group",
                accent = Color.Red.copy(alpha = 0.85f),
                onDismiss = { confirm = null },
            ) { deleteGroupAction(onClose, groupId, confirmState) }

            "clear" -> BrandConfirmDialog(
                title = "Delete ALL group messages of",
                subject = name,
                message = historyMsg,
                confirmLabel = "Delete permanently",
                accent = Color.Red.copy(alpha = 0.85f),
                onDismiss = { confirm = null },
            ) { clearHistoryAction(groupId, name, onClose, confirmState) }

            "leave" -> BrandConfirmDialog(
                title = "Leave",
                subject = name,
                message = "If you continue, you will not be member of the group anymore. If you want to rejoin later, you'll need a new invitation.",
                confirmLabel = "Leave",
                accent = Color.Red.copy(alpha = 0.85f),
                onDismiss = { confirm = null },
            ) { leaveGroupAction(onClose, groupId, confirmState) }
        }
    }
}

private fun formatLogDate(ms: Long): String {
    val d = java.util.Date(ms)
    val day = java.text.SimpleDateFormat("EEEE", Locale.getDefault()).format(d)
        .replaceFirstChar { it.uppercase() }
    return "$day ${java.text.SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(d)}"
}

/** Mute toggle bell — tap flips the muted state for [key]. */
@Composable
fun MuteBell(key: String, mutedTint: Color) {
    // The muted set is shared, so every bell with the same key shows the same state, and a change
    // made elsewhere updates this icon.
    val muted by ContactMute.muted.collectAsState()
    val isMuted = muted.contains(key)
    // isMuted is read at composition, and a click writes its negation back to ContactMute; the new
    // state shows once the set emits again.
    Icon(
        imageVector = if (isMuted) Icons.Outlined.NotificationsOff
                      else Icons.Outlined.Notifications,
        contentDescription = if (isMuted) "Unmute" else "Mute",
        tint = if (isMuted) mutedTint else Color.Gray,
        modifier = Modifier.size(26.dp)
            .plainClickable { ContactMute.setMuted(key, !isMuted) },
    )
}

/** Muted overlay marker over a contact avatar: a crossed-out bell in a plain
 *  Box. When [onUnmute] is non-null the marker is clickable. */
@Composable
fun BoxScope.MutedMarker(
    ink: Color = Color.Black,
    onUnmute: (() -> Unit)? = null,
) {
    // align needs BoxScope, which is why this is an extension on it. The negative x offset and
    // positive y offset push the 30dp marker past the avatar's bottom-left corner.
    val baseModifier = Modifier
        .align(Alignment.BottomStart)
        .offset(x = (-16).dp, y = 11.dp)
        .size(30.dp)
    // Without onUnmute the marker adds no click handler and stays a plain indicator.
    val clickModifier = if (onUnmute != null) {
        Modifier.plainClickable { onUnmute() }
    } else {
        Modifier
    }
    Box(
        modifier = baseModifier.then(clickModifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Outlined.NotificationsOff,
            contentDescription = "Muted",
            tint = ink,
            modifier = Modifier.size(16.dp),
        )
    }
}

/**
 * A toggle button whose fill and icon tint come from HeaderToggle for the current on state. The
 * caller's modifier is applied before the size, background and click, so the caller's padding
 * lands outside the button.
 */
@Composable
fun HeaderToggleButton(
    icon: ImageVector,
    description: String,
    on: Boolean,
    width: Dp = 42.dp,
    height: Dp = 42.dp,
    corner: Dp = 12.dp,
    iconSize: Dp = 22.dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Box(
        modifier =
            modifier
                .size(width, height)
                .background(HeaderToggle.fill(on), RoundedCornerShape(corner))
                .plainClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = description, modifier = Modifier.size(iconSize), tint = HeaderToggle.ink(on))
    }
}

private fun setAboutDraft(aboutDraft: MutableState<String>, s: String) {
    aboutDraft.value = s
}

private fun readArmedMember(armedMember: MutableState<String>): String {
    return armedMember.value
}

private fun setArmedMember(armedMember: MutableState<String>, s: String) {
    armedMember.value = s
}

private fun readPendingInvitees(pendingInvitees: MutableState<List<PeersApi.PeerProfile>>): List<PeersApi.PeerProfile> {
    return pendingInvitees.value
}

private fun setPendingInvitees(pendingInvitees: MutableState<List<PeersApi.PeerProfile>>, list: List<PeersApi.PeerProfile>) {
    pendingInvitees.value = list
}

// Admin first, then members by name, case-insensitively.
fun groupProfileDialogSorted(adminUuid: String, list: List<PeersApi.PeerProfile>): List<PeersApi.PeerProfile> {
    // True sorts before false under compareByDescending, so the admin comes first. For example,
    // admin "Zed" with members "bob" and "Alice" gives Zed, Alice, bob.
    return list.sortedWith(
        compareByDescending<PeersApi.PeerProfile> { it.uuid == adminUuid }
            .thenBy { it.name.lowercase() }
    )
}

/**
 * Syncs the pending-invite list with the members that are actually present, then publishes what is
 * still pending into the dialog's state.
 */
fun groupProfileDialogRefreshPending(groupId: Int, profile: PeersApi.GroupProfile?, pendingInvitees: MutableState<List<PeersApi.PeerProfile>>, present: List<PeersApi.PeerProfile>) {
    // Invitees whose uuid now appears among the members are pruned. systemId is null while the
    // group profile isn't loaded.
    PendingInvites.prune(groupId, profile?.systemId, present.mapTo(HashSet()) { it.uuid })
    setPendingInvitees(pendingInvitees, PendingInvites.pending(groupId, profile?.systemId))
}

private fun readMuted(muted: State<Set<String>>): Set<String> {
    return muted.value
}

/**
 * Header trailing content for friends only: the heart sets confirm to "unfriend", and the mute
 * bell sits under it.
 */
@Composable
private fun profileDialogTrailing(
    friend: FriendItem,
    confirm: MutableState<String?>,
    peerId: String,
) {
    Box(Modifier, contentAlignment = Alignment.TopStart) {
        // Unfriend icon, with the mute bell stacked below it.
        Icon(
            Icons.Filled.Favorite,
            contentDescription = "Unfriend",
            tint = Color(0xFFFF3B30),
            modifier = Modifier.size(26.dp).plainClickable { confirm.value = "unfriend" }
        )
        // The friend's system palette sets the bell's tint when muted, through SurfaceInk.accent
        // on its base and light colours.
        val friendPalette = BrandTheme.palette(friend.systemId)
        // The 34dp offset equals the heart's 26dp size plus an 8dp gap, so the bell sits just
        // below the heart.
        Box(Modifier.align(Alignment.TopCenter).offset(y = 34.dp)) {
            MuteBell(peerId, SurfaceInk.accent(friendPalette.base, friendPalette.light))
        }
    }
}

/**
 * Opening the viewer only stores the image; ProfileDialog draws ImageViewerDialog while viewing is
 * non-null.
 */
private fun openViewer(b: String, viewing: MutableState<String?>) {
    setViewing(viewing, b)
}

private fun startRename(name: MutableState<String>, renameText: MutableState<String>, renaming: MutableState<Boolean>) {
    setRenameText(renameText, nameOf(name))
    setRenaming(renaming, true)
}

/**
 * Shows the account name again at once, and stores an empty name to drop the custom name.
 */
private fun clearFriendName(accountName: String, peerId: String, name: MutableState<String>) {
    setName(name, accountName)
    FriendManager.setFriendName(peerId, "")
}

/**
 * Input is capped at 40 characters; for example, a 45-character paste keeps its first 40.
 */
private fun limitRenameText(renameText: MutableState<String>, it: String) {
    setRenameText(renameText, it.take(40))
}

// An empty name or the account name itself clears the stored custom name.
private fun confirmRename(accountName: String, peerId: String, renameText: MutableState<String>, name: MutableState<String>, renaming: MutableState<Boolean>) {
    // Trimmed first, so "  Bob " is saved as "Bob", and input made only of spaces counts as empty.
    val t = renameTextOf(renameText).trim()
    // Traces: with account "Anna", typing "Bob" shows "Bob", while typing "Anna" or nothing shows
    // "Anna". With no account name, empty input keeps the current name.
    val s = if (t.isNotEmpty() && t != accountName) t
    else if (accountName.isEmpty()) nameOf(name) else accountName
    setName(name, s)
    // Only a real custom name is stored; typing the account name stores "", and so does empty
    // input, since t is then "".
    FriendManager.setFriendName(peerId, if (t == accountName) "" else t)
    setRenaming(renaming, false)
}

/**
 * One-line accessors for the profile state holders, used by the rename and viewer helpers.
 */
private fun setViewing(viewing: MutableState<String?>, v: String) { viewing.value = v }
private fun nameOf(name: MutableState<String>): String = name.value
private fun setName(name: MutableState<String>, v: String) { name.value = v }
private fun renameTextOf(renameText: MutableState<String>): String = renameText.value
private fun setRenameText(renameText: MutableState<String>, v: String) { renameText.value = v }
private fun setRenaming(renaming: MutableState<Boolean>, v: Boolean) { renaming.value = v }

/**
 * The name is read when the button is clicked, so a rename saved just before still reaches
 * startCall. The dialog closes before the call starts.
 */
@Composable private fun videoCallButton(onClose: () -> Unit, peerId: String, name: MutableState<String>) {
    ProfileActionButton(Icons.Filled.Videocam, "Video call") { onClose(); UiState.startCall(peerId, nameOf(name), true) }
}

@Composable private fun audioCallButton(onClose: () -> Unit, peerId: String, name: MutableState<String>) {
    ProfileActionButton(Icons.Filled.Call, "Audio call") { onClose(); UiState.startCall(peerId, nameOf(name), false) }
}

/**
 * The picture is cropped to fill the tile, and video items get a play icon drawn over it.
 */
@Composable private fun profileTileContent(img: ImageBitmap?, item: AboutItem) {
    if (img != null) Image(bitmap = img, contentDescription = null, modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop)
    if (item.isVideo) Icon(Icons.Filled.PlayCircle, contentDescription = "Play",
        modifier = Modifier.size(34.dp), tint = Color.White)
}

/**
 * i is the tile's index in photos, which puts the peer's own picture at 0 when one is set; videos
 * pass that index to playProfileVideo.
 */
@Composable private fun profilePhotoTile(photos: List<AboutItem>, scope: CoroutineScope,
        peerId: String, friend: FriendItem?, image: MutableState<String?>,
        viewing: MutableState<String?>, i: Int, size: Dp) {
    val item = photos[i]
    val img = rememberBase64Image(item.imageBase64)
    ProfileTileShell(
        size, Modifier.plainClickable {
            // Videos start playback in the dialog's scope; stills open the full-size viewer with
            // their base64.
            if (item.isVideo) scope.launch { playProfileVideo(peerId, i, image) }
            else openViewer(item.imageBase64, viewing)
        },
        systemGradient(BrandTheme.palette(friend?.systemId))
    ) { profileTileContent(img, item) }
}

/**
 * Shorter name for the peer-images type used by the profile body's parameters.
 */
private typealias AboutImages = PeersApi.PeerImages

// The profile dialog's scrollable body: avatar, name (renameable for friends), about text,
// call and chat actions, the about-me images and the unfriend/report actions.
@Composable
private fun profileDialogContent(
    friend: FriendItem?,
    hasCustomName: Boolean,
    accountName: String,
    preview: Boolean,
    fromChat: Boolean,
    isFriend: Boolean,
    image: MutableState<String?>,
    viewing: MutableState<String?>,
    renaming: MutableState<Boolean>,
    peerId: String,
    name: MutableState<String>,
    renameText: MutableState<String>,
    about: MutableState<String>,
    onClose: () -> Unit,
    aboutImages: MutableState<AboutImages>,
    scope: CoroutineScope,
    confirm: MutableState<String?>,
) =
    Column(
        Modifier.fillMaxWidth().heightIn(max = 600.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Avatar inside a ring coloured by the friend's system palette
        Box(Modifier.size(126.dp).clip(CircleShape).border(3.dp, systemGradient(BrandTheme.palette(friend?.systemId)), CircleShape), Alignment.Center) {
            // remember(b) keeps the same click lambda while the image is unchanged. With no image,
            // onClick is null and the avatar can't be clicked.
            AvatarThumb(120, imageBase64 = image.value, onClick = image.value?.let { b -> remember(b) { { viewing.value = b } } })
        }
        // The account name shows in grey above the displayed name only while a custom name differs
        // from it.
        if (hasCustomName) Text(accountName, color = Color.Gray, fontSize = 14.sp)
        // Your name for this friend — friends can click it to rename; the original name can be restored
        if (renaming.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Every change goes through limitRenameText, so the field never holds more than 40
                // characters.
                PanelField(renameText.value, { limitRenameText(renameText, it) }, "Name for this friend", modifier = Modifier.weight(1f))
                // Save trims, decides the shown and the stored name, and leaves edit mode, as
                // confirmRename explains.
                Text("Save", modifier = Modifier.plainClickable { confirmRename(accountName, peerId, renameText, name, renaming) }, color = Brand.orange, fontWeight = FontWeight.SemiBold)
                // Cancel only leaves edit mode; the name and the stored custom name stay as they
                // were.
                Text("Cancel", modifier = Modifier.plainClickable { renaming.value = false }, color = Color.White.copy(alpha = 0.7f))
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // An empty name is shown as "Peer", which is also what a failed fetch for a
                // stranger leaves.
                Text(
                    name.value.ifEmpty { "Peer" },
                    modifier = Modifier.plainClickable(isFriend) {
                        renameText.value = name.value
                        renaming.value = true
                    },
                    color = Color.White,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // The restore icon appears only for friends whose shown name differs from their
                // account name.
                if (isFriend && hasCustomName) {
                    Icon(Icons.Filled.Replay, "Restore original name", tint = Brand.yellow, modifier = Modifier.size(20.dp).plainClickable { clearFriendName(accountName, peerId, name) })
                }
            }
        }
        // An empty about text takes no row at all.
        if (about.value.isNotEmpty()) {
            Text(about.value, color = Color.White.copy(alpha = 0.6f), fontSize = 19.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 16.dp))
        }

        // Preview hides the call and chat actions, since it shows the user's own profile.
        if (!preview) {
            Row(
                Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                CallButtonPair({ audioCallButton(onClose, peerId, name) }, { videoCallButton(onClose, peerId, name) })
                // The Chat button is left out when the dialog was opened from a chat, where it
                // would lead back to the same chat.
                if (!fromChat) {
                    ProfileActionButton(Icons.AutoMirrored.Filled.Message, "Chat") {
                        onClose()
                        // The dialog closes before the chat opens, using the name as shown at the
                        // moment of the click.
                        UiState.openChat(ChatTarget(peerId, name.value))
                    }
                }
            }
        }

        // Their own picture first, then their about-me images (flagged as video where marked)
        val mine = image.value.let { if (it != null) AboutItem(it, false) else null }
        // For example, an own picture plus images [u1, u2] with isVideo [true] gives own(still),
        // u1(video), u2(still); a missing flag defaults to false.
        val photos = listOfNotNull(mine) + aboutImages.value.images.mapIndexed { i, u -> AboutItem(u, aboutImages.value.isVideo.getOrElse(i) { false }) }
        if (photos.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Text("About me in images", color = Color.White, fontSize = 16.sp)
                // The grid hands each cell its index and side length, which profilePhotoTile uses
                // to build the tile.
                ProfileTileGrid(photos.size) { i, cell ->
                    profilePhotoTile(photos, scope, peerId, friend, image, viewing, i, cell)
                }
            }
        }

        // The gap above the slide controls appears only when they can appear.
        if (!preview) Spacer(Modifier.height(40.dp))

        // From a chat the clear slide replaces the unfriend slide; a friend opened from a chat can
        // still unfriend through the header heart.
        if (!preview && fromChat) {
            // From inside a chat: slide to clear the chat history
            SlideToAction("Slide to clear your Chat history") { confirm.value = "clear" }
        } else if (!preview && isFriend) {
            // Friends only: a slide-to-unfriend button (orange)
            SlideToAction("Slide to unfriend ${name.value.take(11)}${if (name.value.length > 11) "\u2026" else ""}", listOf(Brand.orange, Brand.orangeDeep)) { confirm.value = "unfriend" }
        }
        // Report is available whenever this isn't a preview
        if (!preview) {
            // Tapping anywhere in the row opens the report sheet by setting confirm to "report".
            Row(
                Modifier.padding(top = 34.dp).plainClickable { confirm.value = "report" },
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Flag, null, Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.45f))
                Spacer(Modifier.width(6.dp))
                // weight(1f, fill = false) lets a long name shrink and end in an ellipsis without
                // pushing the row wider than needed.
                Text("Report ${name.value.ifEmpty { "this Peer" }}", color = Color.White.copy(alpha = 0.45f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            }
        }
    }

/**
 * confirm is reset first so the sheet disappears, then the unfriend call runs, then the dialog
 * closes.
 */
private fun unfriendPeer(peerId: String, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null
    FriendManager.unfriend(peerId)
    onClose()
}

/**
 * The chat history is cleared, then a toast confirms it, and the dialog closes.
 */
private fun clearChatHistory(peerId: String, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null
    ChatManager.clearChatHistory(peerId)
    UiState.showToast("Chat history cleared")
    onClose()
}

/**
 * The reason is passed unchanged to UiState.reportPeer; the sheet and the dialog close together.
 */
private fun reportAndClose(peerId: String, onClose: () -> Unit, confirm: MutableState<String?>, reason: String) {
    confirm.value = null
    UiState.reportPeer(peerId, reason)
    onClose()
}

@Composable
private fun profileDialogUpdate(peerId: String, fromChat: Boolean, onClose: () -> Unit, preview: Boolean) {
    ProfileDialog(peerId, fromChat, onClose, preview)
}

@Composable
private fun reportDialogUpdate(name: String, onCancel: () -> Unit, onReport: (String) -> Unit) {
    ReportDialog(name, onCancel, onReport)
}

@Composable
private fun reportChipUpdate(title: String, icon: ImageVector, onClick: () -> Unit) {
    ReportChip(
        title = title,
        icon = icon,
        onClick = onClick,
    )
}

/**
 * Forwards the picked peers to GroupManager.inviteMore together with the group's display name.
 */
private fun inviteMembers(groupId: Int, name: String, sel: List<PeersApi.PeerProfile>, unused: String) {
    GroupManager.inviteMore(groupId, name, sel)
}

@Composable
private fun groupProfileDialogUpdate(groupId: Int, fromChat: Boolean, onClose: () -> Unit) {
    GroupProfileDialog(groupId, fromChat, onClose)
}

/**
 * Same bell as for peers, keyed by the group item's key and tinted from the group palette's green
 * and light colours.
 */
@Composable
private fun groupMuteBell(g: GroupItem) {
    MuteBell(g.key, SurfaceInk.accent(BrandTheme.palette(g.systemId).green, BrandTheme.palette(g.systemId).light)) }

/**
 * A 300-character input shows the toast and keeps the first 256. Input of exactly 256 passes
 * silently.
 */
private fun limitAboutDraft(aboutDraft: MutableState<String>, v: String) {
    if (v.length > 256) UiState.showToast("The description is limited to 256 characters/signs")
    aboutDraft.value = v.take(256)
}

/**
 * Edit mode closes before the update is sent. The shown about text comes from groupProfile, not
 * from the draft, so it changes only when GroupManager.groups emits.
 */
private fun saveAbout(groupId: Int, editingAbout: MutableState<Boolean>, aboutDraft: MutableState<String>) {
    editingAbout.value = false
    GroupManager.updateAbout(groupId, aboutDraft.value)
}

/**
 * The draft is always reseeded from the current text, so a cancelled edit's draft never comes
 * back.
 */
private fun startEditingAbout(aboutUs: String, aboutDraft: MutableState<String>, editingAbout: MutableState<Boolean>) {
    aboutDraft.value = aboutUs
    editingAbout.value = true
}

/**
 * Group variant of the call buttons: green, and routed to startGroupCall with the group id instead
 * of a peer id.
 */
@Composable
private fun videoCallButton(onClose: () -> Unit, groupId: Int, name: String) {
    ProfileActionButton(Icons.Filled.Videocam, "Video call", Brand.green) {
        onClose()
        UiState.startGroupCall(groupId, name, true)
    }
}

@Composable
private fun audioCallButton(onClose: () -> Unit, groupId: Int, name: String) {
    ProfileActionButton(Icons.Filled.Call, "Audio call", Brand.green) {
        onClose()
        UiState.startGroupCall(groupId, name, false)
    }
}

// Toggles the armed row: an armed member is disarmed, any other becomes the armed one.
private fun setArmedOrClear(armed: Boolean, m: PeersApi.PeerProfile, armedMember: MutableState<String?>) {
    // Only one member can be armed at a time, because a single holder stores the armed uuid.
    armedMember.value = if (armed) null else m.uuid
}

/**
 * Builds the "resend:<uuid>" value that GroupProfileDialog splits again to find the invitee.
 */
private fun askResendInvite(m: PeersApi.PeerProfile, confirm: MutableState<String?>) {
    confirm.value = "resend:" + m.uuid
}

private fun removeMemberOrInvitee(isPending: Boolean, groupId: Int, profile: PeersApi.GroupProfile?, m: PeersApi.PeerProfile, name: String, armedMember: MutableState<String?>, pendingInvitees: MutableState<List<PeersApi.PeerProfile>>, members: MutableState<List<PeersApi.PeerProfile>>) {
    // The delete control is disarmed first, so it never stays on a row that is about to vanish.
    armedMember.value = null
    if (isPending) {
        // Not here yet: void the invite itself and drop the row locally.
        PendingInvites.remove(groupId, profile?.systemId, m.uuid)
        pendingInvitees.value = pendingInvitees.value.filterNot { it.uuid == m.uuid }
    } else {
        // A member row is removed from local state before GroupManager is called, so the tile
        // disappears at once.
        members.value = members.value.filterNot { it.uuid == m.uuid }
        GroupManager.removeMember(groupId, name, m.uuid, m.name)
    }
}

// One member tile: the avatar, the name label and, for admins, the remove control.
@Composable
private fun memberTile(tiles: List<Pair<PeersApi.PeerProfile, Boolean>>, isAdmin: Boolean, adminUuid: String, armedMemberState: MutableState<String?>, groupId: Int, profile: PeersApi.GroupProfile?, name: String, me: String, confirm: MutableState<String?>, pendingInviteesState: MutableState<List<PeersApi.PeerProfile>>, membersState: MutableState<List<PeersApi.PeerProfile>>, index: Int, s: Dp) {
    // Each pair holds the profile and whether it is a pending invitee, as built in
    // GroupProfileBody.
    val m: PeersApi.PeerProfile = tiles[index].component1()
    val pending: Boolean = tiles[index].component2()
    // Admins can remove pending invitees and any member other than the admin.
    val removable: Boolean = isAdmin && (pending || m.uuid != adminUuid)
    // Only one tile is armed at a time; a non-removable tile is never armed even if its uuid is
    // stored.
    val armed: Boolean = removable && (armedMemberState.value == m.uuid)
    Box(modifier = Modifier.width(width = s), content = {
        androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth().background(color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.07f), shape = RoundedCornerShape(12.dp)).padding(6.dp).plainClickable(enabled = removable, onClick = { setArmedOrClear(armed, m, armedMemberState) }), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally, content = {
            Box(modifier = Modifier.size(size = (s - 12.dp)).clip(shape = CircleShape).border(width = 1.5.dp, color = Brand.yellow, shape = CircleShape), contentAlignment = Alignment.Center, content = {
                Box(modifier = Modifier.alpha(alpha = (if (pending) 0.5f else 1.0f)), content = { AvatarThumb((s - 12.dp).value.toInt(), imageBase64 = m.imageBase64) })
                if (pending) {
                    // For a side s of 80dp, the avatar is 68dp, the overlay 44.2dp and the glyph
                    // 26.52dp, which is 26.52sp at font scale 1.
                    val inner: Dp = (s - 12.dp) * 0.65f
                    val density: androidx.compose.ui.unit.Density = androidx.compose.ui.platform.LocalDensity.current
                    val glyph: TextUnit = with (density) {
                        (inner * 0.6f).toSp()
                    }
                    // The "?" overlay opens the resend sheet, but only for the admin; for anyone
                    // else it is just a marker.
                    Box(modifier = Modifier.size(size = inner).clip(shape = CircleShape).background(color = androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.45f)).plainClickable(enabled = isAdmin, onClick = { askResendInvite(m, confirm) }), contentAlignment = Alignment.Center, content = {
                        androidx.compose.material3.Text(text = "?", color = androidx.compose.ui.graphics.Color.White, fontSize = glyph, fontWeight = FontWeight.Bold, lineHeight = glyph)
                    })
                }
            })
            val label: String = if (m.uuid == me) "You" else m.name.ifEmpty { "Peer" }
            androidx.compose.material3.Text(text = label, modifier = Modifier.padding(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 0.dp).heightIn(min = 34.dp), color = if (pending) androidx.compose.ui.graphics.Color.White.copy(alpha = 0.7f) else androidx.compose.ui.graphics.Color.White, fontSize = 13.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
        })
        if (armed) {
            // The delete badge shows only on the armed tile and overhangs its bottom-right corner
            // by 6dp each way.
            Box(modifier = Modifier.align(alignment = Alignment.BottomEnd).offset(x = 6.dp, y = 6.dp).size(size = 24.dp).background(color = Brand.orange, shape = CircleShape).plainClickable(onClick = { removeMemberOrInvitee(pending, groupId, profile, m, name, armedMemberState, pendingInviteesState, membersState) }), contentAlignment = Alignment.Center, content = {
                Icon(imageVector = Icons.Filled.Delete, contentDescription = "Remove from group", modifier = Modifier.size(size = 13.dp), tint = androidx.compose.ui.graphics.Color.White)
            })
        }
    })
}

// Body of the group profile dialog: the avatar, the name, the about text or its editor,
// the call and chat buttons, the member tiles and the slide-to-act controls.
@Composable
private fun GroupProfileBody(
    group: GroupItem?,
    groupId: Int,
    name: String,
    membersState: MutableState<List<PeersApi.PeerProfile>>,
    pendingInviteesState: MutableState<List<PeersApi.PeerProfile>>,
    adminUuid: String,
    adminName: String,
    isAdmin: Boolean,
    me: String,
    fromChat: Boolean,
    aboutText: String,
    onClose: () -> Unit,
    profile: PeersApi.GroupProfile?,
    editingAboutState: MutableState<Boolean>,
    aboutDraftState: MutableState<String>,
    inviteMoreState: MutableState<Boolean>,
    armedMemberState: MutableState<String?>,
    confirm: MutableState<String?>,
) {
    // Delegated views of the holders passed from GroupProfileDialog; writes here change the
    // caller's state.
    var members by membersState
    var pendingInvitees by pendingInviteesState
    var editMode by editingAboutState
    var aboutDraft by aboutDraftState
    var inviteMore by inviteMoreState
    var armedMember by armedMemberState
    Column(
        Modifier.fillMaxWidth()
            .heightIn(max = 600.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The group avatar gets a green ring and is not clickable, unlike the peer avatar.
        Box(
            Modifier.size(126.dp).clip(CircleShape).border(3.dp, Brand.green, CircleShape),
            contentAlignment = Alignment.Center,
        ) { AvatarThumb(120, true, false, group?.imageBase64) }
        Text(
            if (isAdmin) "You are Group admin" else "$adminName is Group admin",
            fontSize = 16.sp,
            color = Color.Gray,
        )
        Text(
            name,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            textAlign = TextAlign.Center,
        )

        // About text: the admin taps it to edit inline (Cancel/Save); others see it
        // read-only, and not at all when it is empty.
        if (isAdmin && editMode) {
            Column(Modifier.fillMaxWidth(0.85f), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.fillMaxWidth().background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp)).padding(horizontal = 14.dp, vertical = 10.dp), contentAlignment = Alignment.TopStart) {
                    // Every edit passes through limitAboutDraft, so the draft never exceeds 256
                    // characters; the field shows at most 12 lines.
                    BasicTextField(aboutDraft, { limitAboutDraft(aboutDraftState, it) }, Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color.White, fontSize = 19.sp, textAlign = TextAlign.Center), maxLines = 12, cursorBrush = SolidColor(Brand.orange))
                }
                // Live counter, for example "120 of 256".
                Text("${aboutDraft.length} of 256", fontSize = 13.sp, color = Color.White.copy(alpha = 0.4f))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Capsule("Cancel", Color.White.copy(alpha = 0.12f), Icons.Filled.Close) { editMode = false }
                    Capsule("Save", Brand.orange, Icons.Filled.Check) { saveAbout(groupId, editingAboutState, aboutDraftState) }
                }
            }
        } else if (isAdmin || aboutText.isNotEmpty()) {
            // Admins see a dim placeholder when the text is empty and can tap it to edit; others
            // see only non-empty text.
            Text(
                aboutText.ifEmpty { "Add something about the group" }, fontSize = 19.sp,
                color = Color.White.copy(alpha = if (aboutText.isEmpty()) 0.4f else 0.6f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp).plainClickable(isAdmin) { startEditingAbout(aboutText, aboutDraftState, editingAboutState) },
            )
        }

        Row(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            CallButtonPair(
                { audioCallButton(onClose, groupId, name) },
                { videoCallButton(onClose, groupId, name) },
            )
            if (!fromChat) ProfileActionButton(Icons.AutoMirrored.Filled.Message, "Chat", Brand.green) {
                onClose()
                // Falls back to the key "group-<id>" when the UI-side group item is missing.
                UiState.openChat(ChatTarget(group?.key ?: "group-$groupId", name, groupId))
            }
        }

        // The whole members section, including the admin's invite header, is hidden until the
        // member list is non-empty.
        if (members.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                // For admins the whole header row opens the invite picker, not just the plus icon.
                val headerMod = if (isAdmin) Modifier.plainClickable { inviteMore = true } else Modifier
                Row(headerMod, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Members (${members.size})", fontSize = 16.sp, color = Brand.green)
                    if (isAdmin) Box(Modifier.size(20.dp).background(Color.White.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Add, contentDescription = "Invite more Friends", tint = Brand.green, modifier = Modifier.size(14.dp))
                    }
                }
                // Pending invitees who are already members are skipped. For example, members [A,
                // B] with pending [B, C] give A, B, then C as pending.
                val tiles = members.map { u -> u to false } +
                    pendingInvitees.filter { p -> members.none { it.uuid == p.uuid } }.map { p -> p to true }
                // Four columns with 12dp spacing; each tile gets its side length from the grid.
                ProfileTileGrid(tiles.size, Modifier, 4, 12.dp) { i, side ->
                    memberTile(tiles, isAdmin, adminUuid, armedMemberState, groupId, profile, name, me, confirm, pendingInviteesState, membersState, i, side)
                }
            }
        }

        Spacer(Modifier.height(40.dp))
        Column(verticalArrangement = Arrangement.spacedBy(36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (isAdmin) {
                // Admins get a single control: clear history inside a chat, delete the group
                // elsewhere.
                SlideToAction(if (fromChat) "Slide to clear the Group Chat history" else "Slide to delete this Group") { confirm.value = if (fromChat) "clear" else "delete" }
            } else {
                // Non-admins can clear only their own messages, and only from inside the chat;
                // leaving is always offered.
                if (fromChat) SlideToAction("Slide to clear your Chats from the Group") { confirm.value = "clearMine" }
                SlideToAction("Slide to leave the Group") { confirm.value = "leave" }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * confirm is reset whatever happens; with no loaded group profile, nothing is sent and no toast is
 * shown.
 */
private fun resendInviteAction(profile: PeersApi.GroupProfile?, confirm: MutableState<String?>, uuid: String) {
    confirm.value = null
    if (profile != null) {
        GroupManager.resendInvite(profile, uuid)
        UiState.showToast("Invite resent", Icons.Filled.Groups)
    }
}

/**
 * Here the dialog closes before GroupManager.delete is called.
 */
private fun deleteGroupAction(onClose: () -> Unit, groupId: Int, confirm: MutableState<String?>) {
    confirm.value = null
    onClose.invoke()
    GroupManager.delete(groupId)
}

/**
 * The history is cleared with the group's name, and then the dialog closes.
 */
private fun clearHistoryAction(groupId: Int, name: String, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null
    ChatManager.clearGroupHistory(groupId, name)
    onClose.invoke()
}

/**
 * Only the user's own messages in this group are cleared, and then the dialog closes.
 */
private fun clearOwnMessagesAction(groupId: Int, onClose: () -> Unit, confirm: MutableState<String?>) {
    confirm.value = null
    ChatManager.clearOwnGroupMessages(groupId)
    onClose.invoke()
}

/**
 * As with delete, the dialog closes before GroupManager.leave is called.
 */
private fun leaveGroupAction(onClose: () -> Unit, groupId: Int, confirm: MutableState<String?>) {
    confirm.value = null
    onClose.invoke()
    GroupManager.leave(groupId)
}
