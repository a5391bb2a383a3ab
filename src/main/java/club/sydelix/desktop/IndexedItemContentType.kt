package club.sydelix.desktop

class IndexedItemContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    // Every tile shares the default content type.
    override fun invoke(index: Int): Any? {
        // Reads the item only so an out-of-range index throws, like the other lookups.
        items[index]
        return null
    }
}
