package club.sydelix.desktop

internal class ChatItemContentType(private val items: List<UiMessage>) : (Int) -> Any? {
  // Items carry no content type.
  override fun invoke(index: Int): Any? {
    // Still indexes the list, so an out-of-range index throws here too.
    items[index]
    return null
  }
}
