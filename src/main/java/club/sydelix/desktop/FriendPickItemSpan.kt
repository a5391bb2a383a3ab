package club.sydelix.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class FriendPickItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Adapts an item-based span to the grid's index-based one; position must index items.
     */
    override operator fun invoke(
        itemScope: LazyGridItemSpanScope,
        position: Int,
    ): GridItemSpan = span.invoke(itemScope, items[position])
}
