package club.sydelix.desktop

import androidx.compose.runtime.MutableState
import club.sydelix.shared.PollData
import club.sydelix.shared.PollUpdate
import kotlinx.coroutines.flow.FlowCollector

/** Takes a changed poll into its bubble; a poll reported without data is fetched again. */
internal class PollBubbleCollector(
    private val m: UiMessage,
    private val myId: String,
    private val pollState: MutableState<PollData?>,
    private val deletedState: MutableState<Boolean>,
) : FlowCollector<PollUpdate> {
    override suspend fun emit(value: PollUpdate) {
        val pollId = m.pollId
        // A message without a poll ignores every emission, and so does one for another poll. A
        // deleted poll comes without data; the fetch then marks it deleted.
        if (pollId == null || value.pollId != pollId) return
        val poll = value.poll
        if (poll != null) pollState.value = poll else runCatching { fetch(m, myId, pollState, deletedState) }
    }
}
