package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight

import club.sydelix.shared.ChatStore
import club.sydelix.shared.W

import kotlinx.coroutines.launch

@Composable
fun FriendsScreen() {
    // Conversations whose chat text matches the search words.
    var chatMatches by remember { mutableStateOf<Set<String>>(emptySet()) }
    val words = remember(UiState.search) {
        // The text is lowercased and split on whitespace, with empty pieces dropped. For example,
        // "  Ana  Bo" gives ["ana", "bo"], and blank input gives an empty list.
        UiState.search.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
    }
    val scope = rememberCoroutineScope()
    LaunchedEffect(words) {
        // With no words, the chat matches are cleared and the index is not touched.
        if (words.isEmpty()) {
            chatMatches = emptySet()
            return@LaunchedEffect
        }
        // The first query uses whatever text index exists now. Once ensureTextIndex finishes, the
        // callback runs the query again in the screen's scope and replaces chatMatches.
        ChatStore.ensureTextIndex { scope.launch { chatMatches = ChatStore.conversationsMatching(words) } }
        chatMatches = ChatStore.conversationsMatching(words)
    }
    var menuOpen by remember { mutableStateOf(false) }
    var leaveCandidate by remember { mutableStateOf<GroupItem?>(null) }
    // If the friend list has still not loaded after 2 s, show a slow-connection
    // hint. Resets whenever friendsLoaded changes.
    var slowLoad by remember { mutableStateOf(false) }
    // Every change of friendsLoaded clears the hint first. The value is checked again after the
    // 2000 ms wait, so a load that finishes during the wait never shows the hint.
    LaunchedEffect(UiState.friendsLoaded) {
        slowLoad = false
        if (UiState.friendsLoaded) return@LaunchedEffect
        kotlinx.coroutines.delay(2000)
        if (!UiState.friendsLoaded) slowLoad = true
    }

    // The toList() snapshots are keys, so edits to the friend or group lists recompute the
    // entries. An entry stays if it contains every search word, or if its chat text matched.
    // Unread entries come first, then the rest by sortKey. Friends are left out in groups-only
    // mode.
    val entries = remember(UiState.friends.toList(), UiState.groups.toList(), words, UiState.groupsOnly, chatMatches) {
        ((if (UiState.groupsOnly) emptyList() else UiState.friends.map { Entry.Friend(it) }) + UiState.groups.map { Entry.Group(it) })
            .filter { e -> words.isEmpty() || (words.all { e.haystack.contains(it) } || chatMatches.contains(e.key)) }
            .sortedWith(compareByDescending<Entry> { it.unread > 0 }.thenBy { it.sortKey })
    }

    // Header, pending requests, then the entries as a list or a grid of cards;
    // the add button floats over the bottom-right corner.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    W("Friends"),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 8.dp),
                )
                HeaderToggleButton(
                    Icons.Filled.Groups,
                    if (UiState.groupsOnly) W("Show Friends and Groups") else "Show only Groups",
                    UiState.groupsOnly,
                ) { UiState.groupsOnly = !UiState.groupsOnly }
                SearchField(UiState.search, { UiState.search = it }, "Search by name, keyword or chat text.", Modifier.weight(1f))
                HeaderToggleButton(
                    Icons.AutoMirrored.Filled.FormatListBulleted,
                    "List view",
                    UiState.listView,
                    iconSize = 20.dp,
                ) { UiState.listView = !UiState.listView }
            }
            if (UiState.pendingRequests.isNotEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The rows are drawn from a copy of the pending list.
                    UiState.pendingRequests.toList().forEach { PendingRequestRow(it) }
                }
            }

            // This case means nothing exists at all. The next branch covers entries that were
            // hidden by the search or by groups-only mode.
            if (entries.isEmpty() && UiState.friends.isEmpty() && UiState.groups.isEmpty() &&
                UiState.pendingRequests.isEmpty()
            ) {
                Box(
                    Modifier.fillMaxSize().padding(start = 32.dp, top = 90.dp, end = 32.dp, bottom = 0.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // Before loading finishes and within the first 2 s, this area stays blank.
                    if (!UiState.friendsLoaded) {
                        if (slowLoad) Notice("Your connection is slow. Please wait while your Friends load...")
                    } else {
                        Notice(W("No friends yet. Use + to send a Friend request or invite someone."))
                    }
                }
            } else if (entries.isEmpty()) {
                Box(
                    Modifier.fillMaxSize().padding(start = 0.dp, top = 60.dp, end = 0.dp, bottom = 0.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    Text(
                        if (UiState.groupsOnly && UiState.search.isBlank()) "No Groups yet" else "No matches",
                        color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp,
                    )
                }
            } else if (UiState.listView) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    entriesList(entries)
                }
            } else {
                // Single-card view forces one column. Otherwise as many columns of at least 190 dp
                // as fit are used.
                val cells = if (UiState.singleCardView) GridCells.Fixed(1) else GridCells.Adaptive(190.dp)
                LazyVerticalGrid(
                    columns = cells,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // A card's leave action stores the group here, which opens the confirmation
                    // dialog below.
                    entriesGrid(entries) { leaveCandidate = it }
                }
            }
        }
        // Floating add button anchored to the bottom-right, opening the add menu.
        Box(
            Modifier.align(Alignment.BottomEnd).padding(start = 0.dp, top = 0.dp, end = 18.dp, bottom = 18.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                Modifier.size(46.dp).shadow(3.dp, CircleShape).background(Color.White, CircleShape)
                    .plainClickable { menuOpen = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Add, "Add", Modifier.size(28.dp), tint = Brand.yellowContrast)
            }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu, switches the section and resets settingsSub to None.
                androidx.compose.material3.DropdownMenuItem(text = { Text(W("Add Friend")) }, onClick = { menuOpen = false; UiState.section = Section.AddFriend; UiState.settingsSub = SettingsSub.None })
                androidx.compose.material3.DropdownMenuItem(text = { Text(W("Invite Friend")) }, onClick = { menuOpen = false; UiState.section = Section.Invite; UiState.settingsSub = SettingsSub.None })
                androidx.compose.material3.DropdownMenuItem(text = { Text("Add Group") }, onClick = { menuOpen = false; UiState.section = Section.AddGroup; UiState.settingsSub = SettingsSub.None })
            }
        }

        // The dialog shows while a group is waiting for confirmation. Both buttons clear the
        // choice, which closes it.
        leaveCandidate?.let { g ->
            BrandConfirmDialog(
                "Leave",
                g.name,
                "If you continue, you will not be member of the group anymore. If you want to rejoin later, you'll need a new invitation.",
                "Leave",
                Color.Red.copy(alpha = 0.85f),
                onConfirm = {
                    leaveCandidate = null
                },
                onDismiss = { leaveCandidate = null },
            )
        }
    }
}
