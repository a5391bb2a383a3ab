/*
 * Maps a grid index to the content type of the item at that index; the index must fall within
 * items.
 */
package club.sydelix.desktop

internal class FriendPickContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
