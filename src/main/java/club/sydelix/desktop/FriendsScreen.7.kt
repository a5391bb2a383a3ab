package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import club.sydelix.shared.GroupManager
import kotlinx.coroutines.delay

@Composable
fun FriendsScreen() {
    // Delegating to UiState keeps the query and the filter outside this composable, so they are
    // not reset when the screen leaves composition.
    var search by UiState::friendsSearch
    var groupsOnly by UiState::friendsGroupsOnly
    var chatMatches by remember { mutableStateOf<Set<String>>(emptySet()) }
    var menuOpen by remember { mutableStateOf(false) }
    var leaveCandidate by remember { mutableStateOf<GroupItem?>(null) }
    var slowLoad by remember { mutableStateOf(false) }

    // Runs once each time this screen enters composition. The loading notice appears only when no
    // friends are cached yet, and the refresh callback hides it whatever the result, because both
    // arguments are ignored.
    DisposableEffect(Unit) {
        if (ContactsRepository.friends.value.isEmpty()) {
            slowLoad = true
        }
        ContactsRepository.forceRefresh(viaForeground = true) { _, _ ->
            slowLoad = false
        }
        onDispose { }
    }

    // Matches the query against each conversation's whole history. Runs a
    // short delay after `search` changes so typing doesn't fire a request
    // per keystroke.
    LaunchedEffect(search) {
        // A blank query clears the matches at once, with no wait.
        if (search.isBlank()) {
            chatMatches = emptySet()
        } else {
            // A new `search` value cancels this effect while it waits here, so only a query left
            // unchanged for 250 ms reaches the cache.
            delay(250)
            val hits = LocalChatCache.searchMatchingConversations(search)
            // A null result keeps the previous matches instead of clearing them, so the list
            // doesn't flash empty on a failed lookup.
            if (hits != null) chatMatches = hits.map { it.channelId }.toSet()
        }
    }

    // Recomputed on every recomposition from the query, the groups-only filter and the latest
    // history matches.
    val entries = friendsEntries(search, groupsOnly, chatMatches)

    Box(Modifier.fillMaxSize().background(Tk.Bg1)) {
        Column(Modifier.fillMaxSize().padding(bottom = 18.dp, start = 20.dp, end = 20.dp)) {
            ToolbarHeader(
                title = "친구",
                onAdd = { menuOpen = true },
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                FilterChip(
                    selected = groupsOnly,
                    onClick = { groupsOnly = !groupsOnly },
                    label = { Text("그룹만", style = tkBody()) },
                )
            }

            if (slowLoad) Notice("불러오는 중…")

            // Search results are shown as a plain list, everything else as cards.
            // Keys combine the sort key with the entry type so a friend and a
            // group with the same sort key never collide.
            if (search.isNotBlank()) {
                LazyColumn(Modifier.fillMaxSize()) {
                    // Search results pass no leave callback and draw no muted badge, so neither
                    // appears in the plain list.
                    items(entries, key = { it.sortKey + it.javaClass.simpleName }) { entry ->
                        when (entry) {
                            is Entry.Request -> PendingRequestRow(entry.request)
                            is Entry.Friend -> FriendRow(entry.friend)
                            is Entry.Group -> GroupRow(entry.group, onLeave = null)
                        }
                    }
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(260.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    items(entries, key = { it.sortKey + it.javaClass.simpleName }) { entry ->
                        val mutedCardKeys by LocalChatCache.mutedSet.collectAsState()
                        Box {
                            when (entry) {
                                is Entry.Request -> PendingRequestRow(entry.request)
                                is Entry.Friend -> FriendRow(entry.friend)
                                is Entry.Group -> GroupRow(entry.group, onLeave = { leaveCandidate = entry.group })
                            }
                            // The muted badge is looked up by `sortKey` and drawn over the card's
                            // top-right corner.
                            if (entry.sortKey in mutedCardKeys) {
                                Icon(
                                    Icons.Filled.NotificationsOff, null, tint = Tk.Text3,
                                    modifier = Modifier.align(Alignment.TopEnd).size(14.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        // Aligned top-right in the outer Box, so the menu opens from that corner of the screen.
        Box(Modifier.align(Alignment.TopEnd)) {
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                modifier = Modifier.background(Tk.Bg3),
            ) {
                // Every menu item closes the menu before opening its dialog, so the two never show
                // together.
                DropdownMenuItem(
                    { Text("코드로 친구 추가", style = tkBody(), color = Tk.Text0) },
                    { menuOpen = false; UiState.dialog = Dialog.AddByCode },
                    leadingIcon = { Icon(Icons.Filled.QrCode2, null, tint = Tk.Text1, modifier = Modifier.size(14.dp)) },
                )
                DropdownMenuItem(
                    { Text("친구 초대", style = tkBody(), color = Tk.Text0) },
                    { menuOpen = false; UiState.dialog = Dialog.Invite },
                    leadingIcon = { Icon(Icons.Filled.PersonAdd, null, tint = Tk.Text1, modifier = Modifier.size(14.dp)) },
                )
                DropdownMenuItem(
                    { Text("새 그룹", style = tkBody(), color = Tk.Text0) },
                    { menuOpen = false; UiState.dialog = Dialog.CreateGroup },
                    leadingIcon = { Icon(Icons.Filled.Groups, null, tint = Tk.Text1, modifier = Modifier.size(14.dp)) },
                )
            }
        }

        // Leaving a group always goes through this confirmation. `leaveCandidate` is cleared
        // before `leave` runs, and the call uses the captured `g`, so it is not affected by the
        // reset.
        leaveCandidate?.let { g ->
            AlertDialog(
                onDismissRequest = { leaveCandidate = null },
                confirmButton = {
                    TextButton(onClick = {
                        leaveCandidate = null
                        GroupManager.leave(g.id)
                    }) { Text("나가기") }
                },
                dismissButton = {
                    TextButton(onClick = { leaveCandidate = null }) { Text("취소") }
                },
                text = { Text(g.name, style = tkBody(), color = Tk.Text0) },
            )
        }
    }
}

@Composable
internal fun FriendRow(f: FriendItem) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Muted friends keep their row but their name is dimmed to Text2.
        val mutedKeys by LocalChatCache.mutedSet.collectAsState()
        Text(
            f.name,
            style = tkBody(),
            color = if (f.id in mutedKeys) Tk.Text2 else Tk.Text0,
            modifier = Modifier.weight(1f),
        )
        // Video call, then voice call.
        RoundIconButton(Icons.Filled.Videocam, onClick = { UiState.startCall(f.id, f.name, true) })
        RoundIconButton(Icons.Filled.Call, onClick = { UiState.startCall(f.id, f.name, false) })
    }
}

@Composable
internal fun GroupRow(g: GroupItem, onLeave: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        val mutedKeys by LocalChatCache.mutedSet.collectAsState()
        // Group avatars here never show the live indicator.
        GroupAvatar(g.name, 36.dp, live = false)
        Text(
            g.name,
            style = tkBody(),
            color = if (g.id in mutedKeys) Tk.Text2 else Tk.Text0,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
        )
        // Only an explicit callback shows the leave button. Search results pass null.
        if (onLeave != null) {
            RoundIconButton(Icons.Filled.ExitToApp, onClick = onLeave)
        }
    }
}

@Composable
private fun GroupAvatar(name: String, size: Dp, live: Boolean) {
    // GroupItem carries no avatar image, so this renders the initial-letter fallback.
    Avatar(name, size = size, kind = AvatarKind.Group, isLive = live)
}
