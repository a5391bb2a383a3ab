package club.sydelix.shared

enum class ChatStatus {
    /** The peer has not accepted the chat yet. */
    WAITING,
    ACTIVE,
}

/** The open chat; [peerId] is the chat key (a friend's id or a group's key). */
data class ActiveChat(val peerId: String, val name: String, val groupId: Int?, val status: ChatStatus)

/** A first message from someone new, held until it is accepted or rejected. */
data class IncomingChat(val peerId: String, val name: String)
