/*
 * Turns a key function that takes an item into one that takes an index, by looking up
 * items[index].
 */
package club.sydelix.desktop

internal class FriendPickItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key.invoke(items[index])
}
