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
        // A message without a poll ignores every emission; otherwise it refetches only for its own
        // poll id.
        if (pollId == null || value.pollId != pollId) return
        // An update that carries the poll is taken as it is; a deleted poll comes without data,
        // and the fetch then marks it deleted.
        val poll = value.poll
        if (poll != null) pollState.value = poll else runCatching { fetchPoll(m, myId, pollState, deletedState) }
    }
}
