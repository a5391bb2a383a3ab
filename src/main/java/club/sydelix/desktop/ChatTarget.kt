package club.sydelix.desktop

/** The active conversation. */
data class ChatTarget(val key: String, val name: String, val groupId: Int? = null, val waiting: Boolean = false)
