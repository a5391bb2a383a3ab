package club.sydelix.shared

/** One group member's reaction to a message; [name] is the member's name when it came along. */
data class MemberReaction(val uuid: String, val emoji: String, val name: String = "")

/**
 * One chat message as the engine keeps it. Only id, text, mine and at are required; the rest
 * defaults to false, null or an empty list.
 */
data class ChatMessage(
    val id: String,
    val text: String,
    val mine: Boolean,
    val at: Long,
    val system: Boolean = false,
    val alert: Boolean = false,
    val senderName: String? = null,
    val senderCode: String? = null,
    val imageBase64: String? = null,
    val sent: Boolean = false,
    val read: Boolean = false,
    val edited: Boolean = false,
    val reaction: String? = null,
    val peerReaction: String? = null,
    val groupReactions: List<MemberReaction> = emptyList(),
    val friendRequest: Boolean = false,
    val groupInvite: Boolean = false,
    val groupId: Int? = null,
    val groupName: String? = null,
    val quotedAuthorName: String? = null,
    val quotedText: String? = null,
    val quotedForward: Boolean = false,
    val quotedImageBase64: String? = null,
    val docId: String? = null,
    val docName: String? = null,
    val docSize: Int? = null,
    val videoId: String? = null,
    val pollId: Int? = null,
    val audioBase64: String? = null,
    val audioDuration: Double? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val liveUntil: Double? = null,
    val locationEnded: Boolean = false,
    val contactName: String? = null,
    val pending: Boolean = false,
)
