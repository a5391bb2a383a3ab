/*
 * Tests PollBubbleCollector, which takes PollUpdate events for one chat message's poll and fills
 * the poll and deleted states of its bubble. When an update arrives without data, it fetches the
 * poll.
 */
package club.sydelix.desktop

import androidx.compose.runtime.mutableStateOf
import club.sydelix.shared.PollData
import club.sydelix.shared.PollUpdate
import club.sydelix.shared.StandIn
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PollBubbleTest : StandIn() {
    @Test
    fun `a poll reported without data is fetched again, and a deleted one is marked`() = runBlocking {
        val id = post("poll_create", JSONObject().put("uuid", "bo").put("question", "Lunch?")
            .put("options", JSONArray(listOf("Pizza", "Soup"))).put("to", JSONArray(listOf("ann")))).getInt("poll_id")
        val poll = mutableStateOf<PollData?>(null)
        val deleted = mutableStateOf(false)
        val bubble = PollBubbleCollector(UiMessage("p1", "Lunch?", false, 0L, pollId = id), "ann", poll, deleted)
        // An update for another poll id is ignored.
        bubble.emit(PollUpdate(id + 1, null))
        assertNull(poll.value)
        // Null data for this poll makes the collector fetch it as ann.
        bubble.emit(PollUpdate(id, null))
        assertEquals(listOf("Pizza", "Soup"), poll.value!!.options.map { it.text })
        assertFalse(deleted.value)
        post("poll_delete", JSONObject().put("uuid", "bo").put("poll_id", id))
        // The fetch no longer finds the poll, which sets deleted.
        bubble.emit(PollUpdate(id, null))
        // The bubble keeps the last poll it showed, greyed out.
        assertTrue(deleted.value)
        assertEquals("Lunch?", poll.value!!.question)
    }
}
