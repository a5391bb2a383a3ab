package club.sydelix.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatItemContent(
  private val items: List<UiMessage>,
  private val messages: List<UiMessage>,
  private val chat: ChatTarget,
  private val isGroup: Boolean,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val m = items[index]
    val day = dayOf(m.at)
    // A date separator goes before the first item and before any item whose day differs from the
    // previous item.
    if (index == 0 || dayOf(items[index - 1].at) != day) DateSeparator(day)
    // The first matching flag wins. A message flagged both system and request or invite gets the
    // card.
    when {
      m.friendRequest -> FriendRequestCard(m, chat)
      m.groupInvite -> GroupInviteCard(m, chat)
      m.system -> SystemLine(m)
      else -> MessageRow(m, isGroup)
    }
  }
}
