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
import club.sydelix.shared.GroupManager
import club.sydelix.shared.Identity
import club.sydelix.shared.W

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.text.style.TextOverflow
import club.sydelix.shared.ContactMute
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.AdminPanelSettings
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import kotlin.comparisons.minOf
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

@Composable
fun FriendsScreen() {
    // Conversations whose chat text matches the search words.
    val chatMatchesState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var chatMatches by chatMatchesState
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
        // A new word list cancels this effect while it waits here, so only a query left unchanged
        // for 250 ms reaches the index.
        delay(250)
        // The first query uses whatever text index exists now. Once ensureTextIndex finishes, the
        // callback runs the query again in the screen's scope and replaces chatMatches.
        ChatStore.ensureTextIndex { scope.launch { ChatMatchesSearch(words, chatMatchesState)(this) } }
        ChatMatchesSearch(words, chatMatchesState)(this)
    }
    var menuOpen by remember { mutableStateOf(false) }
    val leaveState = remember { mutableStateOf<GroupItem?>(null) }
    var leaveCandidate by leaveState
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
                ) { UiState.listView = !UiState.listView; Identity.saveFriendsListView(UiState.listView) }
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
                        if (slowLoad) Notice(W("Your connection is slow. Please wait while your Friends load..."))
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
                    entriesGrid(entries, leaveState)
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
                // Each item closes the menu before opening its dialog, so the two never show together.
                androidx.compose.material3.DropdownMenuItem(text = { Text(W("Add Friend")) }, onClick = { menuOpen = false; UiState.dialog = Dialog.AddByCode })
                androidx.compose.material3.DropdownMenuItem(text = { Text(W("Invite Friend")) }, onClick = { menuOpen = false; UiState.dialog = Dialog.Invite })
                androidx.compose.material3.DropdownMenuItem(text = { Text("Add Group") }, onClick = { menuOpen = false; UiState.dialog = Dialog.CreateGroup })
            }
        }

        // The dialog shows while a group is waiting for confirmation. Both buttons clear the
        // choice, which closes it.
        // Leave then also leaves the captured group.
        leaveCandidate?.let { g ->
            BrandConfirmDialog(
                "Leave",
                g.name,
                "If you continue, you will not be member of the group anymore. If you want to rejoin later, you'll need a new invitation.",
                "Leave",
                Color.Red.copy(alpha = 0.85f),
                onConfirm = {
                    leaveCandidate = null
                    GroupManager.leave(g.id)
                },
                onDismiss = { leaveCandidate = null },
            )
        }
    }
}

/**
 * The click lambda is remembered per request, so it is rebuilt only when r changes and always
 * carries the current peerId and name. An empty name becomes "Peer" here and in the title below;
 * keep both fallbacks the same.
 */
@Composable
private fun PendingRequestRow(r: IncomingRequest) {
    // Whole yellow pill opens the inviter's chat.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brand.yellow.copy(alpha = 0.95f), RoundedCornerShape(12.dp))
            .plainClickable(onClick = remember(r) {
                { UiState.openChat(ChatTarget(r.peerId, r.name.ifEmpty { "Peer" })) }
            })
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description makes screen readers skip this icon; the name text carries the
        // meaning.
        Icon(
            Icons.Filled.PersonAdd,
            contentDescription = null,
            tint = Color.Black,
            modifier = Modifier.size(40.dp),
        )
        // Weight 1 gives the text all leftover width, pushing the chevron to the far edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Text colours follow the current theme, while the icons stay fixed black on the
            // yellow pill.
            val ink = SurfaceInk.of(BrandTheme.current)
            Text(
                text = r.name.ifEmpty { "Peer" },
                color = ink.primary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "wants to be your friend",
                color = ink.secondary(0.6f),
                fontSize = 14.sp,
            )
        }
        Icon(
            androidx.compose.material.icons.Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = Color.Black.copy(alpha = 0.5f),
            modifier = Modifier.size(20.dp),
        )
    }
}

@Composable
private fun Notice(text: String) {
    Text(
        text,
        color = Color.White.copy(alpha = 0.6f),
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
    )
}

// One friend's row: avatar, name, system badge, presence and action buttons.
@Composable
internal fun FriendRow(f: FriendItem) {
    Row(
        Modifier.fillMaxWidth()
            .background(Brand.friendCard, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The muted set is collected as state, so the marker appears or disappears as soon as the
        // mute list changes.
        val mutedKeys by ContactMute.muted.collectAsState()
        Box {
            AvatarThumb(46, imageBase64 = f.imageBase64) { UiState.dialog = Dialog.Profile(f.id) }
            // The marker appears only while this friend is muted, and tapping it unmutes them
            // right away.
            if (f.id in mutedKeys) MutedMarker(BadgeInk.marker(Brand.friendCard)) { ContactMute.setMuted(f.id, false) }
        }
        // An empty name falls back to a translated "Friend". Tapping the name opens a different
        // action from tapping the avatar.
        Text(
            f.name.ifEmpty { W("Friend") },
            Modifier.weight(1f).plainClickable { UiState.friendNameAction(f) },
            color = SurfaceInk.onTint(Brand.friendCard),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The badge is shown only when a system name is set. Its colour comes from systemId, not
        // the name.
        if (f.systemName.isNotEmpty()) SystemBadge(f.systemName, BrandTheme.palette(f.systemId).base, uppercase = false, scale = 0.9f)
        LedDot(false, f.online)
        // A voice call, then a video call whose list of starting members is this friend alone.
        CallButtonPair(
            { DmCallAction(f.id) },
            { DmVideoAction(listOf(f.id)) },
        )
        RoundIconButton(
            Icons.AutoMirrored.Filled.Message,
            badge = f.unread,
            onClick = { UiState.openChat(ChatTarget(f.id, f.name)) },
        )
    }
}

@Composable
internal fun GroupRow(g: GroupItem) {
    // Built once so the name and the message button open the same chat.
    val target = ChatTarget(g.key, g.name, g.id)
    Row(
        Modifier.fillMaxWidth()
            .background(Brand.groupCard, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // `mutedKeys` is the whole muted-key set.
        val mutedKeys by ContactMute.muted.collectAsState()
        Box {
            // Tapping the avatar opens the group profile, not the chat.
            AvatarThumb(46, true, imageBase64 = g.imageBase64, onClick = {
                UiState.setDialog(Dialog.GroupProfile(g.id))
            })
            // The marker shows only while this group's key is in the muted set, and tapping it
            // unmutes the group, so the icon doubles as the unmute control.
            if (g.key in mutedKeys) {
                MutedMarker(ink = BadgeInk.marker(Brand.groupCard)) { ContactMute.setMuted(g.key, false) }
            }
        }
        // An empty name falls back to "Group". The weight lets the name take the leftover width,
        // so the buttons keep their size.
        Text(
            text = g.name.ifEmpty { "Group" }, color = SurfaceInk.onTint(Brand.groupCard),
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).plainClickable { UiState.openChat(target) },
        )
        // Call buttons, laid out by the shared CallButtonPair.
        CallButtonPair({ GroupVoiceButton(g) }, { GroupVideoButton(g) })
        RoundIconButton(Icons.AutoMirrored.Filled.Message, Brand.green, g.unread, onClick = { UiState.openChat(target) })
    }
}

/** One contact card: the whole card wears [canvas]; the photo panel sits on top, the name and about
 *  line below it.
 *
 *  Everything drawn over the photo panel uses one "ink" picked by [BadgeInk]: from the image's corner
 *  for a full-bleed DM photo, else from the card's own [canvas] colour. */
@Composable
internal fun PeerCard(
    name: String,
    about: String,
    canvas: Color,
    tint: Color,
    unread: Int,
    online: Boolean,
    group: Boolean = false,
    image: String? = null,
    peerId: String = "",
    /** The conference id of a group card. `0` for a DM. */
    groupId: Int = 0,
    onPhoto: () -> Unit = {},
    /** Fires on a click of the name block; when `null` that click opens the chat ([onChat]) instead. */
    onName: (() -> Unit)? = null,
    muted: Boolean = false,
    onUnmute: (() -> Unit)? = null,
    isAdmin: Boolean = false,
    onLeave: (() -> Unit)? = null,
    onChat: () -> Unit,
) {
    // A single large card and the compact grid card share one layout, only the sizes differ.
    val large = UiState.singleCardView
    // Clipping the whole column also rounds the photo panel's top corners.
    val corner = if (large) 28.dp else 20.dp
    // Plain numbers, not dp, handed to the photo panel as they are.
    val button = if (large) 60 else 38
    val edge = if (large) 14 else 8
    // A null image gives a null img, which makes the card not full-bleed.
    val img = rememberBase64Image(image)
    // A DM with a photo fills its panel edge to edge, so its ink is read from the image itself.
    val fullBleed = !group && img != null
    // img is non-null whenever fullBleed holds, so the corner read never sees a missing image;
    // groups and photo-less DMs take their ink from canvas.
    val ink = BadgeInk.card(if (fullBleed) BadgeInk.cornerIsDark(img) else BadgeInk.isDark(canvas))
    Column(
        Modifier
            .fillMaxWidth()
            .height(if (large) 410.dp else 256.dp)
            .clip(RoundedCornerShape(corner))
            .background(canvas)
    ) {
        // The photo panel: a group's takes all the height the name block leaves, a DM's has a fixed height.
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .then(if (group) Modifier.weight(1f) else Modifier.height(if (large) 280.dp else 150.dp))
        ) {
            // Many parameters share a type (Boolean, lambdas), so they are passed by name.
            PeerCardBoxContent(
                button = button, edge = edge, large = large, fullBleed = fullBleed, img = img, onPhoto = onPhoto,
                group = group, isAdmin = isAdmin, ink = ink, onLeave = onLeave, muted = muted, onUnmute = onUnmute,
                tint = tint, unread = unread, onChat = onChat, peerId = peerId, name = name, groupId = groupId,
                online = online,
            )
        }
        // The name and, for a DM, the about line below the photo panel.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = if (large) 16.dp else 10.dp,
                    vertical = if (large) 16.dp else 10.dp,
                )
                .plainClickable(onClick = onName ?: onChat)
        ) {
            // The name block sits on canvas, never on the photo, so its colour follows canvas even
            // for a full-bleed card.
            val textInk = SurfaceInk.onTint(canvas)
            // A group name may wrap onto a second line instead of being cut.
            Text(
                name.ifEmpty { if (group) "Group" else "Friend" },
                color = textInk,
                fontSize = if (large) 33.sp else 21.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = if (large) 36.sp else 24.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (group) 2 else 1,
            )
            // A group has no about line, so its weighted photo panel takes that height; a compact
            // DM keeps 256 - 150 = 106dp for this block.
            if (!group) {
                // Always two lines tall, so cards with and without an about line line up.
                Text(
                    about.ifEmpty { " " },
                    modifier = Modifier.padding(top = if (large) 6.dp else 3.dp),
                    color = textInk.copy(alpha = 0.8f),
                    fontSize = if (large) 22.sp else 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    minLines = 2,
                )
            }
        }
    }
}

// A circular, clickable icon disc with an optional numbered badge drawn at its top-right corner.
@Composable
private fun CardDisc(
    icon: ImageVector,
    tint: Color,
    diameter: Int,
    badge: Int = 0,
    onClick: () -> Unit,
) {
    // Outer Box lets the count badge overhang the top-right edge of the disc.
    Box {
        // Shadow comes before background so both follow the circle.
        Box(
            modifier = Modifier
                .size(diameter.dp)
                .shadow(2.dp, CircleShape)
                .background(Color.White, CircleShape)
                .plainClickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            // Icon scales to 42% of the disc, so 40dp gives 16.8dp.
            Icon(
                icon,
                contentDescription = null,
                tint = tint,
                modifier = Modifier.size((diameter * 0.42f).dp)
            )
        }
        // A zero or negative count draws no badge.
        if (badge > 0) {
            // Badge is 55% of the disc, so a 40dp disc gets a 22dp badge with 13.64sp text.
            val badgeSize = diameter * 0.55f
            // Shifting by 30% of the badge's own size pushes it past the disc's corner, 6.6dp
            // right and up for a 22dp badge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (badgeSize * 0.3f).dp, y = (-badgeSize * 0.3f).dp)
                    .size(badgeSize.dp)
                    .background(Color(0xFF000000), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Counts above 9 collapse to "+".
                Text(
                    text = if (badge > 9) "+" else badge.toString(),
                    color = Color.White,
                    fontSize = (badgeSize * 0.62f).sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = (badgeSize * 0.62f).sp
                )
            }
        }
    }
}

// Voice call button in a friend row.
@Composable
private fun DmCallAction(peerId: String) {
    RoundIconButton(
        Icons.Filled.Call,
        onClick = remember(peerId) {
            { UiState.startCall(peerId, UiState.friends.firstOrNull { it.id == peerId }?.name.orEmpty(), false) }
        }
    )
}

// Video call button in a friend row: a call that starts with the given friends.
@Composable
private fun DmVideoAction(ids: List<String>) {
    RoundIconButton(
        Icons.Filled.Videocam,
        onClick = remember(ids) {
            { UiState.startCall(ids.first(), UiState.friends.firstOrNull { it.id == ids.first() }?.name.orEmpty(), true) }
        }
    )
}

// The list view's rows, keyed by each entry's key.
internal fun LazyListScope.entriesList(entries: List<Entry>) {
    items(
        entries.size,
        key = EntryKeyAt({ (it as Entry).key }, entries),
        contentType = EntryContentTypeAt(NullEntryContentType, entries),
    ) { EntryItemContent(entries)(this, it) }
}

// The card view's cells, keyed by each entry's key. A card's leave mark stores its group in
// leaveCandidate.
internal fun LazyGridScope.entriesGrid(entries: List<Entry>, leaveCandidate: MutableState<GroupItem?>) {
    items(
        entries.size,
        key = GridKeyAt({ (it as Entry).key }, entries),
        span = GridSpanAt({ GridItemSpan(1) }, entries),
        contentType = GridContentTypeAt(NullGridContentType, entries),
    ) { FriendsItemContent(entries, leaveCandidate)(this, it) }
}

// Video call button in a group row.
@Composable
private fun GroupVideoButton(g: GroupItem) {
    // Keyed on g, so a new group item rebuilds the handler with its id and name.
    RoundIconButton(
        Icons.Filled.Videocam,
        Brand.green,
        onClick = remember(g) { { UiState.startGroupCall(g.id, g.name, true) } }
    )
}

// Voice call button in a group row.
@Composable
private fun GroupVoiceButton(g: GroupItem) {
    RoundIconButton(
        Icons.Filled.Call,
        Brand.green,
        onClick = remember(g) { { UiState.startGroupCall(g.id, g.name, false) } }
    )
}

// Video call disc on a peer card; calls the group when the card stands for one.
@Composable
private fun PeerVideoDisc(tint: Color, button: Int, peerId: String, group: Boolean, name: String, groupId: Int) {
    // The click handler is remembered with every captured value as a key, so it keeps one identity
    // across recompositions; dropping a key would leave it calling the old peer or group.
    CardDisc(
        Icons.Filled.Videocam,
        tint,
        button,
        onClick = remember(group, peerId, name, groupId) {
            {
                // A group card dials groupId and ignores peerId; the final true requests video.
                if (!group) {
                    UiState.startCall(peerId, name, true)
                } else {
                    UiState.startGroupCall(groupId, name, true)
                }
            }
        }
    )
}

// Voice call disc on a peer card; calls the group when the card stands for one.
@Composable
private fun PeerVoiceDisc(tint: Color, button: Int, peerId: String, group: Boolean, name: String, groupId: Int) {
    CardDisc(
        Icons.Filled.Call,
        tint,
        button,
        onClick = remember(group, peerId, name, groupId) {
            {
                if (!group) {
                    UiState.startCall(peerId, name, false)
                } else {
                    UiState.startGroupCall(groupId, name, false)
                }
            }
        }
    )
}

/**
 * Body of a peer card: the photo or placeholder disc, the call and message controls,
 * and the status badges (LED, favourite heart, muted bell, admin or leave marker).
 */
@Composable
private fun BoxWithConstraintsScope.PeerCardBoxContent(
    tint: Color,
    button: Int,
    peerId: String,
    group: Boolean,
    name: String,
    groupId: Int,
    edge: Int,
    isAdmin: Boolean,
    onLeave: (() -> Unit)?,
    online: Boolean,
    muted: Boolean,
    onUnmute: (() -> Unit)?,
    unread: Int,
    large: Boolean,
    img: ImageBitmap?,
    fullBleed: Boolean,
    onPhoto: () -> Unit,
    onChat: () -> Unit,
    ink: Color,
) {
    // Room for the button row is reserved below the circle; the circle gets the rest.
    val buttonZone = (button + edge).dp
    // Subtracting the button zone keeps the circle clear of the bottom row. With maxHeight 200dp,
    // button 44 and edge 8, usableH is 200 - 52 = 148dp. The floor of zero keeps a very short card
    // from producing a negative height.
    val usableH = (maxHeight - buttonZone).coerceAtLeast(0.dp)
    // The circle is the smaller of width and usable height, less a margin. With width 180dp and
    // usableH 148dp on a large card, d is 148 - 40 = 108dp.
    val d = (minOf(maxWidth, usableH) - if (large) 40.dp else 28.dp)
        .coerceAtLeast(0.dp)
    // fullBleed must only be passed with a non-null img, or the !! below throws.
    if (fullBleed) {
        // The image fills the whole card, with no placeholder disc and no fallback icon.
        Image(
            bitmap = img!!, null,
            modifier = Modifier.fillMaxSize().plainClickable(onClick = onPhoto),
            contentScale = ContentScale.Crop,
        )
    } else {
        // A group's placeholder disc is fainter than a contact's and shows the
        // Groups mark instead of the Person one.
        Box(Modifier.fillMaxWidth().height(usableH), contentAlignment = Alignment.Center) {
            // Clipping before the background and the click keeps both the tint and the tap area
            // round.
            Box(
                Modifier.size(d).clip(CircleShape)
                    .background(Color.White.copy(alpha = if (group) 0.25f else 0.42f))
                    .plainClickable(onClick = onPhoto),
                contentAlignment = Alignment.Center,
            ) {
                // The photo is cropped to fill the disc. Without one, the icon is drawn instead.
                if (img != null) Image(
                    bitmap = img, null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
                else Icon(
                    if (group) Icons.Filled.Groups else Icons.Filled.Person,
                    null, modifier = Modifier.size(if (large) 40.dp else 26.dp),
                    tint = Color.Black.copy(alpha = 0.5f),
                )
            }
        }
    }
    // The call pair and the message disc share one dim and sit along the bottom edge.
    Row(
        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .padding(start = edge.dp, end = edge.dp, bottom = edge.dp)
            .alpha(0.55f),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The Row is declared after the photo, so the buttons draw over a full-bleed image.
        CallButtonPair(
            { PeerVoiceDisc(tint, button, peerId, group, name, groupId) },
            { PeerVideoDisc(tint, button, peerId, group, name, groupId) },
        )
        // The message disc opens the conversation and carries the unread count.
        CardDisc(
            Icons.AutoMirrored.Filled.Message, tint, button, unread,
            onClick = onChat,
        )
    }
    // Badge glyph size and its somewhat larger tap target.
    val glyphSize = if (large) 28 else 20
    // toInt truncates, so a large tile gives 28 * 1.3 = 36.4, which becomes 36.
    val tap = (glyphSize * 1.3f).toInt()
    if (!group) {
        // Contacts show an online LED, the favourite heart, and a bell when muted.
        Box(Modifier.align(Alignment.TopStart).padding(if (large) 12.dp else 8.dp)) {
            LedDot(false, online, if (large) 24 else 17)
        }
        // The heart sits at the top end, with the bell stacked under it.
        Column(
            Modifier.align(Alignment.TopEnd).padding(if (large) 6.dp else 4.dp),
            // Centre the bell under the heart.
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Tapping the heart does the same as tapping the photo.
            Box(Modifier.size(tap.dp).plainClickable(onClick = onPhoto), contentAlignment = Alignment.Center) {
                Icon(
                    Icons.Filled.Favorite, "Friend", modifier = Modifier.size(glyphSize.dp)
                        .shadow(2.dp,
                            CircleShape, clip = false),
                    tint = Color(0xFFFF3B30),
                )
            }
            // The bell always shows when muted, but it only responds to taps when onUnmute is
            // given.
            if (muted) Box(
                Modifier.size(tap.dp).then(if (onUnmute != null)
                    Modifier.plainClickable(onClick = onUnmute) else Modifier),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.NotificationsOff, "Muted", modifier = Modifier.size(if (large) 26.dp else 20.dp),
                    tint = ink,
                )
            }
        }
    } else {
        // The admin mark takes precedence. The leave marker appears only for non-admins, and only
        // when onLeave is supplied.
        if (isAdmin) Icon(
            Icons.Outlined.AdminPanelSettings,
            "Group admin",
            modifier = Modifier.align(Alignment.TopStart)
                .padding(if (large) 10.dp else 7.dp).size(if (large) 26.dp else 20.dp)
                .plainClickable(onClick = onPhoto),
            tint = ink,
        )
        else if (onLeave != null) Icon(
            Icons.Filled.Block, "Leave group",
            modifier = Modifier.align(Alignment.TopStart)
                .padding(if (large) 10.dp else 7.dp).size(if (large) 24.dp else 18.dp)
                .plainClickable(onClick = onLeave),
            tint = ink,
        )
        // Groups have no LED, so the bell takes the top-end corner on its own.
        if (muted) Icon(
            Icons.Outlined.NotificationsOff, "Muted",
            modifier = Modifier.align(Alignment.TopEnd)
                .padding(if (large) 10.dp else 7.dp).size(if (large) 26.dp else 20.dp)
                .then(if (onUnmute != null) Modifier.plainClickable(onClick = onUnmute) else Modifier),
            tint = ink,
        )
    }
}
