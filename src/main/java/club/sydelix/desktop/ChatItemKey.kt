/*
 * Adapts a per-message key function into a lookup by index alone.
 */
package club.sydelix.desktop

internal class ChatItemKey(
  private val key: (Int, UiMessage) -> Any,
  private val items: List<UiMessage>,
) : (Int) -> Any {
  override fun invoke(index: Int) = key(index, items[index])
}
