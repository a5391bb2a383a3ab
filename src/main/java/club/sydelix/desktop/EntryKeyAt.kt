/*
 * Maps an index to the key computed for the Entry stored there.
 */
package club.sydelix.desktop

internal class EntryKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Entry>,
) : (kotlin.Int) -> kotlin.Any {
    override operator fun invoke(index: kotlin.Int): kotlin.Any {
        return key(items[index])

    }
}
