package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.PeersApi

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
    profile: PeersApi.GroupProfile,
    editingAboutState: MutableState<Boolean>,
    aboutDraftState: MutableState<String>,
    inviteMoreState: MutableState<Boolean>,
    armedMemberState: MutableState<String?>,
    confirm: MutableState<String>,
) {
    // These delegates read and write the caller's MutableState objects, so edits made here outlive
    // this body and are seen by whoever owns the dialog.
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
                    BasicTextField(aboutDraft, { aboutDraft = it }, Modifier.fillMaxWidth(), textStyle = TextStyle(color = Color.White, fontSize = 19.sp, textAlign = TextAlign.Center), maxLines = 12, cursorBrush = SolidColor(Brand.orange))
                }
                Text("${aboutDraft.length} of 256", fontSize = 13.sp, color = Color.White.copy(alpha = 0.4f))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Capsule("Cancel", Color.White.copy(alpha = 0.12f), Icons.Filled.Close) { editMode = false }
                    Capsule("Save", Brand.orange, Icons.Filled.Check) {
                        // The about text is stored per group id; notifyGroupChanged lets other
                        // views pick up the new text.
                        UserDefaults.setString("peers_group_about_$groupId", aboutDraft)
                        UiState.notifyGroupChanged()
                        editMode = false
                    }
                }
            }
        } else if (isAdmin || aboutText.isNotEmpty()) {
            Text(
                aboutText.ifEmpty { "Add something about the group" }, fontSize = 19.sp,
                color = Color.White.copy(alpha = if (aboutText.isEmpty()) 0.4f else 0.6f),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp).plainClickable(isAdmin) { aboutDraft = aboutText; editMode = true },
            )
        }

        Row(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The dialog closes before the call starts.
            CallButtonPair(
                { onClose(); CallState.beginOutgoingGroupAudio(groupId, name) },
                { onClose(); CallState.beginOutgoingGroupVideo(groupId, name) },
            )
            // Opened from a chat, the Chat button is left out, since that chat is already open.
            if (!fromChat) ProfileActionButton(Icons.AutoMirrored.Filled.Message, "Chat", Brand.green) {
                onClose()
                UiState.openChat(ChatTarget("group-$groupId", name, groupId))
            }
        }

        // With no members, the whole section is hidden, pending invitees included.
        if (members.isNotEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
                val headerMod = if (isAdmin) Modifier.plainClickable { inviteMore = true } else Modifier
                Row(headerMod, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Members (${members.size})", fontSize = 16.sp, color = Brand.green)
                    if (isAdmin) Box(Modifier.size(20.dp).background(Color.White.copy(alpha = 0.18f), CircleShape), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Add, contentDescription = "Invite more Friends", tint = Brand.green, modifier = Modifier.size(14.dp))
                    }
                }
                // Members come first, then invitees who are not already members, so someone who
                // has joined shows once, as a member. The Boolean marks a pending invite.
                val tiles = members.map { u -> u to false } +
                    pendingInvitees.filter { p -> members.none { it.uuid == p.uuid } }.map { p -> p to true }
                ProfileTileGrid(tiles.size, Modifier, 4, 12.dp) { i, side ->
                    val (u, invited) = tiles[i]
                    // The admin tag goes only on a real member. An invitee entry with the admin's
                    // uuid does not get it.
                    val isThisAdmin = !invited && u.uuid == adminUuid
                    // Removal is offered only to the admin, and never for themselves, the group
                    // admin or a pending invitee.
                    val canRemove = isAdmin && !invited && u.uuid != me && u.uuid != adminUuid
                    // Removal takes two presses: the first arms the tile and the second runs
                    // onAction. Only one uuid can be armed, so arming another tile disarms the
                    // previous one.
                    ProfileTile(u, subtitle = if (invited || isThisAdmin) null else u.mob,
                        tagText = if (invited) "Invited" else if (isThisAdmin) "Group Admin" else null,
                        button = if (canRemove) TileButton.Remove else null,
                        confirmed = armedMember == u.uuid,
                        dimmed = invited,
                        size = side,
                        onFirstPress = if (canRemove) ({ armedMember = u.uuid }) else null,
                        onAction = if (canRemove) ({
                            // Both local lists drop the uuid so the tile vanishes at once, whether
                            // it came from members or invitees. Clearing armedMember leaves no
                            // tile in the confirmed state.
                            groupProfileState = removeGroupMember(profile, groupId, name, u)
                            pendingInvitees = pendingInvitees.filter { it.uuid != u.uuid }
                            members = members.filter { it.uuid != u.uuid }
                            armedMember = null
                            UiState.notifyGroupChanged()
                        }) else null,
                    )
                }
            }
        }

        Spacer(Modifier.height(40.dp))
        Column(verticalArrangement = Arrangement.spacedBy(36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (isAdmin) {
                // Sliding only records an action code in confirm ("clear", "delete", "clearMine",
                // "leave"); nothing is deleted or left here.
                SlideToAction(if (fromChat) "Slide to clear the Group Chat history" else "Slide to delete this Group") { confirm.value = if (fromChat) "clear" else "delete" }
            } else {
                // A non-admin opened from the chat gets both the clear and the leave sliders;
                // otherwise only leave.
                if (fromChat) SlideToAction("Slide to clear your Chats from the Group") { confirm.value = "clearMine" }
                SlideToAction("Slide to leave the Group") { confirm.value = "leave" }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
