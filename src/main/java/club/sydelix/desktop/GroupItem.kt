package club.sydelix.desktop

import club.sydelix.shared.ChatManager

/**
 * A group as shown by the desktop client. [key] combines the local [id] with [systemId]
 * through [ChatManager.groupKey].
 */
data class GroupItem(
    val id: Int,
    val name: String,
    val imageBase64: String? = null,
    val isAdmin: Boolean = false,
    val unread: Int = 0,
    val systemId: String? = null,
) {
    /**
     * Recomputed on each read and, being outside the constructor, left out of equals and hashCode.
     */
    val key: String get() = ChatManager.groupKey(id, systemId)
}
