/*
 * Adapts a span function that also takes the tile's string into the grid's scope-and-index span
 * lambda, looking the string up in items by index.
 */
package club.sydelix.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, String) -> GridItemSpan,
    private val items: List<String>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        itemScope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(itemScope, index, items[index])
}
