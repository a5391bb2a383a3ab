package club.sydelix.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.MarkChatRead
import androidx.compose.material.icons.outlined.ScreenShare
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.GroupManager
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import java.util.Locale

/**
 * Only one profile dialog shows at a time. The checks run in a fixed priority (company, peer,
 * group member card, group, archived peer), and each branch returns, so an earlier selection hides
 * any later one.
 */
@Composable
fun ProfileDialogs() {
    // The company profile page is its own company-card dialog.
    val company = UiState.settings.companyProfile
    if (company != null) {
        val groups by GroupManager.groups.collectAsState()
        CompanyCardDialog(
            company = company, groups = groups,
            onClose = { UiState.settings.update { it.copy(companyProfile = null) } }
        )
        return
    }

    val peerUuid = UiState.settings.peerProfileUuid
    if (peerUuid != null) {
        val peer = UiState.peers.firstOrNull { it.uuid == peerUuid }
        // The selected peer is no longer in the list, so the stale selection is cleared and
        // nothing is drawn this time.
        if (peer == null) {
            UiState.settings.update { it.copy(peerProfileUuid = null) }
            return
        }
        PeerProfileDialog(peer) {
            // Closing also drops the lightweight member cards, so a later member-card lookup
            // cannot find stale entries.
            UiState.settings.update { it.copy(peerProfileUuid = null, peerProfileCard = emptyList()) }
        }
        return
    }

    // Member of a Group without a full peer entry: read-only card from the lightweight cards.
    val peerUserUuid = UiState.settings.peerUserProfile
    if (peerUserUuid != null) {
        // Without a matching card nothing can be shown, so the selection is cleared instead of
        // opening an empty dialog.
        val card = UiState.settings.peerProfileCard.find { it.uuid == peerUserUuid }
        if (card != null) {
            PeerUserProfileDialog(card) {
                UiState.settings.update { it.copy(peerUserProfile = null, peerProfileCard = emptyList()) }
            }
        } else UiState.settings.update { it.copy(peerUserProfile = null) }
        return
    }

    val groupId = UiState.settings.groupProfileId
    if (groupId != null) {
        GroupProfileDialog(groupId, fromChat = UiState.settings.groupFromChat) {
            UiState.settings.update { it.copy(groupProfileId = null) }
        }
        return
    }

    // Archived peer: settings card of the archived peer.
    val archivedUuid = UiState.settings.archivedSettingsUuid
    if (archivedUuid != null) {
        // Reads the current value, not a collected state, so this lookup runs again only when
        // something else recomposes.
        val card = CompanyManager.archivedGroups.value.firstOrNull { it.targetUuid == archivedUuid }
        if (card != null) {
            ArchivedPeerSettingsDialog(card) {
                UiState.settings.update { it.copy(archivedSettingsUuid = null, peerProfileCard = emptyList()) }
            }
        } else {
            UiState.settings.update { it.copy(archivedSettingsUuid = null, peerProfileCard = emptyList()) }
        }
    }
}

/**
 * Profile of a group: its members (loaded from the server), the invite panel, and the confirm
 * dialogs for resend, delete, clear and leave.
 */
@Composable
fun GroupProfileDialog(groupId: Int, fromChat: Boolean, onClose: () -> Unit) {
    val group = UiState.groups.firstOrNull { it.id == groupId }
    val groups by GroupManager.groups.collectAsState()
    // This can be null until the server groups load. Then adminUuid is "", no member matches it,
    // and the nickname falls back to "The admin".
    val pg = groups.firstOrNull { it.id == groupId }          // server-side profile of the group

    // Members of the group (fetched from the server, reloaded whenever the members change).
    var members by remember { mutableStateOf(listOf<PeersApi.PeerProfile>()) }
    // The resend case carries the invitee uuid after the "resend:" prefix, and that prefix is what
    // the confirm handling below checks first.
    var confirm by remember { mutableStateOf<String?>(null) }   // "leave" | "clear" | "clearMine" | "delete" | "resend:<uuid>"
    var invitingMore by remember { mutableStateOf(false) }      // in the "+1" invite panel
    // Admin editing of the about-us text.
    var editingAbout by remember { mutableStateOf(false) }
    var aboutDraft by remember { mutableStateOf("") }
    // Kicking takes two steps: the first tap arms a member, and only the armed row's kick removes
    // them.
    var armedMember by remember { mutableStateOf<String?>(null) }   // member showing the kick "x"
    // Pending invitees (invited but not yet accepted).
    var pendingInvitees by remember { mutableStateOf(listOf<PeersApi.PeerProfile>()) }

    val me = Identity.peerId()
    val isAdmin = group?.isAdmin() ?: false
    val adminUuid = pg?.adminUuid.orEmpty()
    val name = group?.name ?: "Group"
    val about = pg?.aboutUs.orEmpty()
    val adminMember = members.firstOrNull { it.uuid == adminUuid }
    val adminNickname = adminMember?.name?.takeIf { it.isNotEmpty() } ?: "The admin"

    // Admin first, then most recently active.
    fun List<PeersApi.PeerProfile>.sorted() =
        sortedWith(compareBy({ it.uuid != adminUuid }, { -(it.lastActiveAt ?: 0L) }))

    // Pending invitees of the group, without the ones that have accepted meanwhile.
    fun refreshPending(accepted: List<PeersApi.PeerProfile>) {
        val acceptedUuids = accepted.map { it.uuid }.toSet()
        // An invitee who appears among the accepted members is dropped here, so nobody shows as
        // both a member and pending.
        pendingInvitees = GroupPendingStore.pendingProfiles(groupId, pg).filter { it.uuid !in acceptedUuids }
    }

    // Load members, and reload them whenever the group's members change.
    LaunchedEffect(groupId) {
        PeersApi.getGroupMembers(me, groupId).onSuccess {
            members = it.sorted()
            refreshPending(it)
        }
        GroupManager.membersChanged.collect { changedId ->
            if (changedId == groupId) {
                PeersApi.getGroupMembers(me, groupId).onSuccess {
                    members = it.sorted()
                    refreshPending(it)
                }
            }
        }
    }

    // If the group disappears, close.
    LaunchedEffect(UiState.groups.toList()) {
        if (UiState.groups.none { it.id == groupId }) onClose()
    }

    // The invite panel replaces the whole dialog while it is open. Current members are excluded
    // from picking, and an empty batch name falls back to the group name.
    if (invitingMore) {     // the "+1" panel: pick peers to invite
        FriendPickPanel(
            title = "Invite to $name",
            excludeUuids = members.map { it.uuid }.toSet(),
            onBack = { invitingMore = false },
            onConfirm = { picked, batch ->
                if (picked.isNotEmpty()) InviteService.addMembers(groupId, picked, batch.ifEmpty { name })
            },
        )
        return
    }

    ModalPanel(title = "Group", 560, onClose = onClose, header = group?.let {
        { GroupCardHeader(it) }
    }) {
        val persistent = group?.persistent == true

        @Composable
        fun MemberResendRow(profile: PeersApi.PeerProfile) = MemberRow(
            uuid = profile.uuid,
            name = "Peer pending",                                  // not accepted yet — greyed, unprofiled
            aboutMe = null,
            onClick = { confirm = "resend:${profile.uuid}" },
            onOpenSettings = {},
            onMessage = {},
            trailing = { PendingStatusPill("PENDING") },
            isAdmin = false, isMe = false,
            showRemove = isAdmin && adminUuid != profile.uuid && armedMember != profile.uuid,
            armed = isAdmin && armedMember == profile.uuid,
            onArm = { armedMember = profile.uuid },
            onKick = { armedMember = null; GroupManager.kickMember(groupId, profile.uuid) },
        )

        // ---- INVITE MORE PEOPLE (“+1”) — persistent groups, admin only ----
        if (persistent && isAdmin) {
            SettingsNavRow(Icons.Default.PersonAdd, "Invite More People") { invitingMore = true }
            Spacer(Modifier.height(8.dp))
        }

        // ---- MEMBERS ----
        Text("${members.size + pendingInvitees.size}${if (members.size == 1 && pendingInvitees.isEmpty()) " MEMBER" else " MEMBERS"}", fontWeight = FontWeight.Bold, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        // Capped at 244dp and scrolls beyond that, so a large group does not push the about card
        // and actions out of the panel.
        Column(Modifier.heightIn(max = 244.dp).verticalScroll(rememberScrollState())) {
            members.forEach { member ->
                MemberRow(
                    uuid = member.uuid,
                    name = member.name.ifEmpty { "Peer" },
                    aboutMe = member.aboutMe,
                    onClick = { onClose(); if (member.uuid != me) UiState.settings.openPeerProfile(member.uuid) },
                    onOpenSettings = { onClose(); UiState.settings.openPeerProfile(member.uuid) },
                    onSendPdf = if (!isAdmin || adminUuid == me || member.uuid == me) null else {
                        { FileSender.pickAndSendPdf(member.uuid, groupId) }
                    },
                    onMessage = { onClose(); UiState.openPrivateChat(member.uuid) },
                    trailing = member.lastActiveAt?.let { lastActive -> { LastSeenLabel(lastActive) } },
                    isAdmin = !persistent && member.uuid == adminUuid,   // permanent group: no admin pill
                    isMe = member.uuid == me,
                    showRemove = isAdmin && adminUuid != member.uuid && armedMember != member.uuid,
                    armed = isAdmin && armedMember == member.uuid,
                    onArm = { armedMember = member.uuid },
                    onKick = { armedMember = null; GroupManager.kickMember(groupId, member.uuid) },
                )
            }
            pendingInvitees.forEach { profile -> MemberResendRow(profile) }
        }
        Spacer(Modifier.height(10.dp))

        // ---- ABOUT US (no "About Us" header: contents start as a card) ----
        if (persistent) {
            AboutUsCard(
                text = about,
                editable = isAdmin,
                editing = isAdmin && editingAbout,
                placeholder = "Max. 1024 characters",
                draft = aboutDraft,
                onDraftChange = { aboutDraft = it },
                onStartEdit = { aboutDraft = about; editingAbout = true },
                onEndEdit = { GroupManager.setGroupAbout(groupId, aboutDraft); editingAbout = false },
            )
        } else {
            // Ephemeral group: a simple name card and a non-editable about.
            AboutUsCard(
                text = about,
                editable = false,
                placeholder = "",
                headline = name,
                headlineIcon = when {
                    group?.kind == "Transfer" -> Icons.Outlined.ScreenShare
                    group?.kind == "Chat" -> Icons.Outlined.MarkChatRead
                    else -> null
                },
            )
        }
        Spacer(Modifier.height(14.dp))

        // ---- ACTIONS (greyed in a permanent group without an about text) ----
        val talk = @Composable { closeAfter: Boolean ->
            SettingsNavRow(Icons.Default.Forum, "Talk to Peers in Group") {
                if (closeAfter) onClose()
                UiState.navigate(Screen.Chats)
                // The second GroupKey field is true only for a "Permanent" group.
                UiState.openGroupKey = GroupKey(groupId, group?.kind == "Permanent")
            }
        }
        // From the chat, the panel is not closed before navigating, and no other actions are
        // offered.
        if (fromChat) {
            talk(false)            // opened from the chat: only "Talk to…"
        } else when (group?.kind) {
            "Permanent" -> {
                // In a permanent group every action stays disabled until an about text exists.
                val enabled = about.isNotEmpty()
                SettingsNavRow(Icons.Default.Forum, "Talk to Peers in Group", enabled = enabled) {
                    onClose(); UiState.navigate(Screen.Chats); UiState.openGroupKey = GroupKey(groupId, true)
                }
                SettingsNavRow(Icons.Default.History, "All Group events", enabled = enabled) { onClose(); UiState.navigate(Screen.Groups); UiState.groupFilter = GroupKindFilter.Permanent }
                DestructiveNavRow(Icons.Outlined.DeleteSweep, "Clear the local history of this group",
                    enabled = enabled) { confirm = "clear" }
                if (isAdmin) DestructiveNavRow(Icons.Outlined.DeleteForever, "Delete the group",
                    enabled = enabled) { confirm = "delete" }
                else DestructiveNavRow(Icons.Default.ExitToApp, "LEAVE",
                    enabled = enabled) { confirm = "leave" }
            }
            "Chat" -> {
                talk(true)
                SettingsNavRow(Icons.Default.History, "All Chat events") { onClose(); UiState.navigate(Screen.Groups); UiState.groupFilter = GroupKindFilter.EphemeralChat }
                // Ephemeral groups leave at once, without a confirm dialog.
                DestructiveNavRow(Icons.Default.ExitToApp, "LEAVE") { onClose(); GroupManager.leaveOrDeleteGroup(groupId) }
            }
            "Transfer" -> {
                talk(true)
                SettingsNavRow(Icons.Default.History, "All Transfer events") { onClose(); UiState.navigate(Screen.Groups); UiState.groupFilter = GroupKindFilter.Transfer }
                DestructiveNavRow(Icons.Default.ExitToApp, "LEAVE") { onClose(); GroupManager.leaveOrDeleteGroup(groupId) }
            }
        }
    }

    val historyMsg = "If you continue, all Group chats, messages, and shared content—including photos, audio messages, videos, and files will be permanently deleted. This action cannot be undone. Because PEERS.CLUB does not store recoverable copies of your data, your chat history cannot be restored."
    // Drawn after the panel so the confirm dialog sits on top of it.
    confirm?.let { action ->
        // Re-sending an invitation: an action, not a destructive leave — green, no "delete history".
        if (action.startsWith("resend:")) {
            val peerUuid = action.removePrefix("resend:")
            // Falls back to "This Peer" if the invitee has no name or has left the pending list
            // meanwhile.
            val peerName = pendingInvitees.firstOrNull { it.uuid == peerUuid }?.name?.takeIf { it.isNotEmpty() } ?: "This Peer"
            BrandConfirmDialog(
                title = "Resend the invite to",
                subject = peerName,
                message = "$peerName hasn’t accepted the group invitation yet.",
                confirmText = "Resend",
                confirmColor = Brand.green.copy(alpha = 0.9f),
                confirmTextColor = Color.Black,
                onDismiss = { confirm = null },
            ) { confirm = null; if (pg != null) InviteService.resendInvite(pg.id, peerUuid) }
            return@let
        }
        when (action) {
            "clearMine" -> BrandConfirmDialog(
                title = "Delete ALL your own messages from",
                subject = name,
                message = "Your messages and shared content — including photos, audio messages, videos, and documents — will be removed from this Group for ALL members. Messages from other members are not affected. This action cannot be undone.",
                confirmText = "Delete my messages",
                confirmColor = Color.Red.copy(alpha = 0.85f),
                onDismiss = { confirm = null },
            ) { onClose(); GroupManager.clearGroupChatMessages(groupId, mineOnly = true); confirm = null }

            "delete" -> BrandConfirmDialog(
                title = "Delete the group",
                subject = name,
                message = historyMsg,
                confirmText = "Delete Group",
                confirmColor = Color.Red.copy(alpha = 0.85f),
                onDismiss = { confirm = null },
            ) { onClose(); GroupManager.deleteGroup(groupId); confirm = null }

            "clear" -> BrandConfirmDialog(
                title = "Delete ALL group messages of",
                subject = name,
                message = historyMsg,
                confirmText = "Delete permanently",
                confirmColor = Color.Red.copy(alpha = 0.85f),
                onDismiss = { confirm = null },
            ) { onClose(); GroupManager.clearGroupChat(groupId, name); confirm = null }

            "leave" -> BrandConfirmDialog(
                title = "Leave",
                subject = name,
                message = "If you continue, you will not be member of the group anymore. If you want to rejoin later, you'll need a new invitation.",
                confirmText = "Leave",
                confirmColor = Color.Red.copy(alpha = 0.85f),
                onDismiss = { confirm = null },
            ) { onClose(); GroupManager.leaveOrDeleteGroup(groupId); confirm = null }
        }
    }
}

private fun formatLogDate(ms: Long): String {
    val d = java.util.Date(ms)
    // Weekday names are lowercase in some locales, so the first letter is uppercased. The result
    // is the weekday followed by a zero-padded dd/MM/yyyy date.
    val day = java.text.SimpleDateFormat("EEEE", Locale.getDefault()).format(d)
        .replaceFirstChar { it.uppercase() }
    return "$day ${java.text.SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(d)}"
}
