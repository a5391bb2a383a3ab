/*
 * Renders the History tab: a title bar with a name search and a delete button, then either an
 * empty-state message, a "No matches" message or a lazy list of events read from HistoryStore.
 * HistoryScreen filters the store's event flow by display name and hands each row to
 * historyItemContent, together with one shared swipe state. HistoryRow lays out one event with an
 * avatar, a kind icon, a label and a relative timestamp built by stamp and
 * SHORT_DAY_MONTH_PATTERN. HistorySwipeRow wraps a row so that a drag, a horizontal wheel scroll
 * or a context menu exposes a delete action. historySwipeRowSettle starts the open or close
 * animation and reports the new state to the owner.
 */
package club.sydelix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.MissedVideoCall
import androidx.compose.material.icons.automirrored.filled.PhoneCallback
import androidx.compose.material.icons.automirrored.filled.PhoneForwarded
import androidx.compose.material.icons.automirrored.filled.PhoneMissed
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.HistoryEvent
import club.sydelix.shared.HistoryKind
import club.sydelix.shared.HistoryStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun HistoryScreen() {
    // Keyed on Unit, so the load request runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { HistoryStore.ensureLoaded() }
    // The screen recomposes whenever the store's event flow emits a new list.
    val events by HistoryStore.events.collectAsState()
    var query by remember { mutableStateOf("") }
    var confirmClear by remember { mutableStateOf(false) }
    // Held as the MutableState object rather than a delegated var, so that every row built by
    // historyItemContent reads and writes the same nullable id.
    val swipedId = remember { mutableStateOf<String?>(null) }

    // A query of only spaces counts as unfiltered, so the full list and the "all History" wording
    // are used.
    val isFiltered = query.isNotBlank()
    val shown = if (!isFiltered) {
        events
    } else {
        // The query is trimmed and matched case-insensitively anywhere in the shown name, so " ann
        // " matches "Joanna".
        events.filter { HistoryStore.shownName(it).contains(query.trim(), ignoreCase = true) }
    }

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("History", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(end = 8.dp))
                SearchField(query, onChange = { query = it },
                    placeholder = "Search History by name", modifier = Modifier.weight(1f))
                // The delete button depends on the unfiltered store list, so it stays visible
                // while a search shows no matches.
                if (events.isNotEmpty()) {
                    Box(
                        modifier = Modifier.size(42.dp)
                            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                            .plainClickable { confirmClear = true },
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.Delete, "Delete History", modifier = Modifier.size(20.dp), tint = Color.White) }
                }
            }

            // An empty store takes precedence over an empty filter result, so "No matches" appears
            // only when events exist but none pass the query.
            if (events.isEmpty()) {
                Column(Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.History, null, Modifier.size(44.dp), Color.White.copy(alpha = 0.3f))
                    Spacer(Modifier.height(12.dp))
                    Text("No chat or call activity yet", color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
                }
            } else if (shown.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No matches", color = Color.White.copy(alpha = 0.5f), fontSize = 15.sp)
                }
            } else {
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 4.dp, bottom = 16.dp)) {
                    // Keying by event id keeps per-item state with the right event as items are
                    // added or removed; LazyColumn rejects duplicate keys, so ids must be unique.
                    items(shown.size, key = { shown[it].id }) { historyItemContent(shown, swipedId)(this, it) }
                }
            }
        }

        // Declared after the Column inside the same Box, so the dialog draws on top of the list.
        if (confirmClear) {
            BrandConfirmDialog(
                title = "Delete", subject = if (isFiltered) "selected History" else "all History",
                message = "Are you sure you want to delete the history? This action is permanent and cannot be undone.",
                confirmLabel = "Delete", accent = Color.Red.copy(alpha = 0.85f),
                onDismiss = { confirmClear = false },
                onConfirm = {
                    confirmClear = false
                    if (isFiltered) {
                        // Removes only the ids in the filtered list captured when this lambda was
                        // built, then clears the query so the remaining full history shows again.
                        HistoryStore.remove(shown.map { it.id }.toSet())
                        query = ""
                    } else {
                        // With no filter the whole store is cleared rather than removed id by id.
                        HistoryStore.clear()
                    }
                },
            )
        }
    }
}

// Localized medium date pattern with the year stripped out, e.g. "d MMM".
internal val SHORT_DAY_MONTH_PATTERN: String by lazy {
    // A null time style yields a date-only pattern; the default locale is read on first access
    // only, and lazy caches the result for the rest of the process.
    val medium = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
        FormatStyle.MEDIUM, null, IsoChronology.INSTANCE, Locale.getDefault(),
    )
    // "MMM d, y" loses ", y" and trims to "MMM d"; "dd.MM.y" becomes "dd.MM"; "y-MM-dd" becomes
    // "MM-dd"; a pattern holding only the year falls back to "d MMM".
    medium.replace(Regex("[,./\\- ]*y+[,./\\- ]*"), " ").trim().ifEmpty { "d MMM" }
}

@Composable
internal fun HistoryRow(ev: HistoryEvent, onTap: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().plainClickable(onClick = onTap).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One-to-one events prefer the friend's current photo from UiState; group events, unknown
        // peers or friends without an image fall back to the avatar stored on the event.
        val photo = (if (ev.groupId == null) UiState.friends.firstOrNull { it.id == ev.peerId }?.imageBase64 else null)
            ?: ev.avatarB64
        AvatarThumb(46, ev.groupId != null, false, photo)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(HistoryStore.shownName(ev), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // Missed kinds tint both the icon and the label orange, while all other kinds use
                // dimmed white.
                val tint = if (ev.kind.isMissed) Brand.orange else Color.White.copy(alpha = 0.55f)
                Icon(ev.kind.getIcon(), null, Modifier.size(14.dp), tint)
                Text(ev.label, color = tint, fontSize = 14.sp)
            }
        }
        // A timestamp from today yields only the clock, which then takes the top slot; older
        // events show the day on top and the clock below.
        val (dayPart, clockPart) = stamp(ev.at)
        Column(horizontalAlignment = Alignment.End) {
            Text(dayPart, color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp)
            if (clockPart != null) Text(clockPart, color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp)
        }
    }
}

/**
 * The when is used as a value without an else branch, so adding a HistoryKind constant fails to
 * compile until it is mapped here.
 */
private fun HistoryKind.getIcon(): ImageVector = when (this) {
    HistoryKind.CHAT -> Icons.Filled.ChatBubble
    HistoryKind.AUDIO_IN -> Icons.AutoMirrored.Filled.PhoneCallback
    HistoryKind.AUDIO_OUT -> Icons.AutoMirrored.Filled.PhoneForwarded
    // Incoming and outgoing video share one icon, so unlike audio the direction of a video call is
    // not shown.
    HistoryKind.VIDEO_IN, HistoryKind.VIDEO_OUT -> Icons.Filled.Videocam
    HistoryKind.MISSED_AUDIO -> Icons.AutoMirrored.Filled.PhoneMissed
    HistoryKind.MISSED_VIDEO -> Icons.AutoMirrored.Filled.MissedVideoCall
    // Missed group calls use the same icon as group creation; only the label tells them apart.
    HistoryKind.MISSED_GROUP -> Icons.Filled.Groups
    HistoryKind.GROUP_CREATED -> Icons.Filled.Groups
    HistoryKind.GROUP_INVITED -> Icons.Filled.PersonAdd
    HistoryKind.GROUP_INVITE_RECEIVED -> Icons.Filled.MarkEmailUnread
    HistoryKind.GROUP_JOINED -> Icons.AutoMirrored.Filled.Login
    HistoryKind.GROUP_LEFT -> Icons.AutoMirrored.Filled.Logout
    // Deletion, member removal and being removed all share the trash icon.
    HistoryKind.GROUP_DELETED, HistoryKind.GROUP_MEMBER_REMOVED, HistoryKind.GROUP_REMOVED_ME ->
        Icons.Filled.Delete
}

/**
 * at is epoch milliseconds; the pair is the top line and the optional second line of the row's
 * timestamp column.
 */
private fun stamp(at: Long): Pair<String, String?> {
    val zone = ZoneId.systemDefault()
    val t = Instant.ofEpochMilli(at).atZone(zone)
    val today = LocalDate.now(zone)
    // This counts calendar days in the system zone, not 24-hour spans, so 23:50 yesterday and
    // 00:10 today are one day apart.
    val days = ChronoUnit.DAYS.between(t.toLocalDate(), today)
    // A fixed 24-hour format, so the clock ignores the locale's AM/PM convention.
    val clock = t.format(DateTimeFormatter.ofPattern("HH:mm"))
    return when {
        days == 0L -> clock to null
        days == 1L -> "Yesterday" to clock
        // Two to six days back gives the full weekday name, such as "Monday"; a timestamp later
        // than today gives negative days and also takes this branch.
        days < 7 -> t.format(DateTimeFormatter.ofPattern("EEEE")) to clock
        else -> t.format(DateTimeFormatter.ofPattern(SHORT_DAY_MONTH_PATTERN)) to clock
    }
}

/**
 * Row that slides left to reveal a delete action, driven by drag or horizontal wheel scroll.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun HistorySwipeRow(
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // The reveal distance is converted from dp to pixels, so at density 2 the row opens to -168
    // px.
    val revealPx = with(density) { 84.dp.toPx() }
    // Owns the settle animation so a released swipe can still open/close it.
    val scope = rememberCoroutineScope()
    // Horizontal offset in pixels, kept between 0 (closed) and -revealPx (open) by the settle
    // targets.
    val offset = remember { Animatable(0f) }
    // A damping ratio under 1 lets the row overshoot slightly before it rests.
    val settleSpec = spring<Float>(dampingRatio = 0.85f, stiffness = 400f)
    // Shared with the drag handler, which keeps the last horizontal drag delta there.
    val lastDx = remember { mutableStateOf(0f) }
    // The pending wheel settle; only one is kept, so each new scroll event replaces it.
    var wheelSettle by remember { mutableStateOf<Job?>(null) }
    // Kept across recompositions: a new handler would restart the gesture in mid-drag.
    val dragHandler = remember(revealPx, onOpenChange) { SwipeRowDragHandler(lastDx, offset, revealPx, scope, onOpenChange, settleSpec) }

    // Follows the externally owned open state.
    LaunchedEffect(open) { offset.animateTo(if (open) -revealPx else 0f, settleSpec) }

    // The right-click menu gives a way to delete without swiping and calls the same onDelete.
    ContextMenuArea(items = { listOf(ContextMenuItem("Delete") { onDelete() }) }) {
        // Clipping keeps the slid content and the red layer from drawing outside the row's bounds.
        Box(Modifier.fillMaxWidth().clipToBounds()) {
            // Delete action, only exposed while the row is slid open.
            if (offset.value < 0f) {
                // matchParentSize makes the red layer as large as the content box without changing
                // the row's measured size.
                Box(
                    Modifier.matchParentSize().background(Color(0xFFE53935).copy(alpha = 0.85f)),
                ) {
                    // Width 84.dp matches revealPx, so the tappable area is exactly the strip
                    // exposed when the row is fully open.
                    Column(
                        modifier = Modifier.fillMaxHeight().align(Alignment.CenterEnd).width(84.dp)
                            .plainClickable { onDelete() },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Icon(Icons.Filled.Delete, null, Modifier.size(20.dp), Color.White)
                        Spacer(Modifier.height(4.dp))
                        Text("Delete", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                            maxLines = 1)
                    }
                }
            }

            // offset comes before background, so the black fill moves with the content and hides
            // the red layer wherever the row still covers it.
            Box(
                Modifier.offset { IntOffset(offset.value.roundToInt(), 0) }.background(Color.Black)
                    .pointerInput(revealPx, dragHandler)
                    .onPointerEvent(PointerEventType.Scroll) { e ->
                        val d = e.changes.first().scrollDelta
                        // Mostly vertical wheel input is left unconsumed so the list can still
                        // scroll.
                        if (abs(d.x) <= abs(d.y)) return@onPointerEvent
                        e.changes.forEach { it.consume() }
                        // A positive horizontal delta slides the row left, 40 px per wheel unit,
                        // clamped as in the drag path.
                        scope.launch { SnapOffsetStep(offset, d.packedValue, revealPx)() }
                        // A wheel has no release event: restart a debounced settle on every
                        // scroll event and settle from wherever the burst left the row.
                        wheelSettle?.cancel()
                        // Started on the same scope as the step, so it outlives this event;
                        // cancelling the previous job means only the last scroll in a burst
                        // settles the row.
                        wheelSettle = scope.launch { SettleAfterDelay(offset, revealPx, scope, onOpenChange, settleSpec)() }
                    },
            ) { content() }
        }
    }
}

/**
 * Used to end a gesture: it chooses the open or closed target and updates both the animation and
 * the owner's state.
 */
internal fun historySwipeRowSettle(
    scope: CoroutineScope,
    onOpenChange: (Boolean) -> Unit,
    offset: Animatable<Float, AnimationVector1D>,
    revealPx: Float,
    settleSpec: SpringSpec<Float>,
    target: Boolean,
) {
    // launch returns at once, so the animation runs while onOpenChange is already reporting the
    // target.
    scope.launch { offset.animateTo(if (target) -revealPx else 0f, settleSpec) }
    // Reporting the target changes the owner's open flag, which restarts the LaunchedEffect(open)
    // in HistorySwipeRow toward the same end point.
    onOpenChange(target)
}
