/*
 * Turns an Entry-based span lambda into an index-based one by reading items[index].
 */
package club.sydelix.desktop

internal class GridSpanAt(
    private val span: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope.(Any) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<Entry>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, kotlin.Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override operator fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: kotlin.Int
    ): androidx.compose.foundation.lazy.grid.GridItemSpan {
        // with(scope) supplies the span scope that the lambda needs as its receiver.
        return with(scope, { span(items[index]) })

    }
}
