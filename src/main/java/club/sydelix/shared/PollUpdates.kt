package club.sydelix.shared

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONObject

/** A poll changed on the system: [poll] as this peer now sees it, or null when it was deleted. */
data class PollUpdate(val pollId: Int, val poll: PollData?)

/** Poll changes pushed by the system (someone else voted, or the poll was deleted). */
object PollUpdates {
    private val _flow = MutableSharedFlow<PollUpdate>(extraBufferCapacity = 64)
    val flow: SharedFlow<PollUpdate> = _flow

    internal fun emit(update: PollUpdate) { _flow.tryEmit(update) }

    /** A poll as the system sends it: {id, question, multiple_answers, total_voters, options[{id, text, votes, mine, voters[{uuid, name}]}]}. */
    internal fun parse(j: JSONObject): PollData {
        val opts = j.getJSONArray("options")
        return PollData(
            j.getInt("id"), j.getString("question"),
            (0 until opts.length()).map { i ->
                val o = opts.getJSONObject(i)
                val voters = o.optJSONArray("voters")
                PollOptionData(
                    o.getInt("id"), o.getString("text"), o.getInt("votes"), o.optBoolean("mine"),
                    (0 until (voters?.length() ?: 0)).map { v -> voters!!.getJSONObject(v).let { PollVoter(it.getString("uuid"), it.optString("name")) } },
                )
            },
            j.optBoolean("multiple_answers"), j.optInt("total_voters"),
        )
    }
}
