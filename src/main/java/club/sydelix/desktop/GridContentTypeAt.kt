package club.sydelix.desktop

internal class GridContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Entry>,
) : (kotlin.Int) -> kotlin.Any? {
    override operator fun invoke(index: kotlin.Int): kotlin.Any? {
        // Content type comes from the Entry at index; index must be in range.
        return contentType(items[index])

    }
}
