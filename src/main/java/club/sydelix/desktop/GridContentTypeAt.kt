package club.sydelix.desktop

private class GridContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Identity>,
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    override operator fun invoke(index: kotlin.Int): kotlin.Any? {
        // Content type comes from the Identity at index; index must be in range.
        return contentType(items[index])

    }
}
