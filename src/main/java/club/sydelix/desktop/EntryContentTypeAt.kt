/*
 * Maps a list index to the content type of the Entry stored there.
 */
package club.sydelix.desktop

internal class EntryContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Entry>,
) : (kotlin.Int) -> kotlin.Any? {
    override operator fun invoke(index: kotlin.Int): kotlin.Any? {
        return contentType(items[index])

    }
}
