/*
 * Value types for a poll as this peer sees it, built by PollUpdates.parse.
 */
package club.sydelix.shared

data class PollVoter(val uuid: String, val name: String)

/**
 * votes is the system's own count; voters is empty when the reply lists none.
 */
data class PollOptionData(val id: Int, val text: String, val votes: Int, val mine: Boolean, val voters: List<PollVoter>)

data class PollData(
    val id: Int,
    val question: String,
    val options: List<PollOptionData>,
    val multipleAnswers: Boolean,
    val totalVoters: Int,
)
