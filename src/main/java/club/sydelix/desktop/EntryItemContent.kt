package club.sydelix.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders one row of the friends list: a friend or a group.
 */
internal class EntryItemContent(
    private val items: List<Entry>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: kotlin.Int) {
        // The row composable is chosen from the entry type at this index.
        when (val e = items[index]) {
            is Entry.Friend -> FriendRow(e.f)
            is Entry.Group -> GroupRow(e.g)
        }
    }
}
