package club.sydelix.desktop

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import club.sydelix.shared.HistoryEvent
import club.sydelix.shared.HistoryKind
import club.sydelix.shared.HistoryStore

// Item content composable for the history list. Each row is wrapped in
// [HistorySwipeRow] so swiping left slides the row to reveal a delete action. The row
// tap (route to chat/profile) and the delete tap are handed in as callbacks; while any
// row has its delete action revealed, a tap just closes it rather than opening the row.
internal fun historyItemContent(
    items: List<HistoryEvent>,
    swipedId: MutableState<String?>,
): @Composable (LazyItemScope, Int) -> Unit = { _, index ->
    val ev = items[index]
    val isOpen = swipedId.value == ev.id

    // Callbacks are remembered per event.
    val onSetOpen = remember(ev) {
        { wanted: Boolean -> swipedId.value = if (wanted) ev.id else swipedId.value.let { if (it == ev.id) null else it } }
    }
    val onDelete = remember(ev) {
        {
            // Clear the open id first: if it still named this deleted row, the next tap on any
            // other row would only close a swipe nobody can see.
            swipedId.value = null
            HistoryStore.remove(setOf(ev.id))
        }
    }

    HistorySwipeRow(
        open = isOpen,
        onOpenChange = onSetOpen,
        onDelete = onDelete,
    ) {
        HistoryRow(
            ev = ev,
            onTap = remember(ev) {
                {
                    // Order matters: the open-swipe check must win, and the group-gone check must
                    // come before groupId.
                    when {
                        // A swipe is open: first tap closes it instead of opening the row.
                        swipedId.value != null -> swipedId.value = null
                        // These events do nothing on tap, even when groupId is set.
                        ev.kind.isGroupGone() -> {}
                        ev.groupId != null -> UiState.openChat(
                            ChatTarget(ev.peerId, HistoryStore.shownName(ev), ev.groupId)
                        )
                        // A chat event with no groupId opens a direct chat.
                        ev.kind == HistoryKind.CHAT -> UiState.openChat(
                            ChatTarget(ev.peerId, HistoryStore.shownName(ev))
                        )
                        // Other events open the contact profile.
                        else -> UiState.setDialog(Dialog.Profile(ev.peerId))
                    }
                }
            },
        )
    }
    HorizontalDivider(
        modifier = Modifier.padding(start = 10.dp + 52.dp + 12.dp),
        color = Color.White.copy(alpha = 0.08f),
    )
}
