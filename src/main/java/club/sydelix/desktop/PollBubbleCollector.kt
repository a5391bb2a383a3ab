package club.sydelix.desktop

import androidx.compose.runtime.MutableState
import club.sydelix.shared.PollData
import kotlinx.coroutines.flow.FlowCollector

/** Refetches a poll bubble's data when its poll is reported as changed. */
internal class PollBubbleCollector(
    private val m: UiMessage,
    private val myId: String,
    private val pollState: MutableState<PollData?>,
    private val deletedState: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val pollId = m.pollId
        // A message without a poll ignores every emission; otherwise it refetches only for its own
        // poll id.
        if (pollId == null || value != pollId) return
        fetch(m, myId, pollState, deletedState)
    }
}
