/*
 * Adapts an index-and-string key function to the grid's index-only key lambda.
 */
package club.sydelix.desktop

class IndexedItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
