package club.sydelix.desktop

import club.sydelix.shared.ChatStore
import kotlinx.coroutines.CoroutineScope

/**
 * Looks up the conversations matching the search words and stores them in the chat-match state.
 */
internal class ChatMatchesSearch(
    private val words: List<String>,
    private val chatMatches: androidx.compose.runtime.MutableState<Set<String>>,
) {
    /**
     * Replaces the whole set on each run, so matches from earlier words never linger.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        chatMatches.value = ChatStore.conversationsMatching(words)
    }
}
