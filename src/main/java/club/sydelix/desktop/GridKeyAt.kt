package club.sydelix.desktop

private class GridKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Identity>,
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    override operator fun invoke(index: kotlin.Int): kotlin.Any? {
        // The key comes from the item at index, so it follows the entry, not its position.
        return key(items[index])

    }
}
