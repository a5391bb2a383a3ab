package club.sydelix.desktop

/**
 * Друг у списку чатів.
 *
 * - [imageBase64] — аватар у base64, якщо є.
 * - [online] — ознака присутності друга в мережі.
 * - [unread] — кількість непрочитаних повідомлень.
 * - [systemName]/[systemId] — назва та ідентифікатор системи друга.
 */
data class FriendItem(
    val id: String,
    val name: String,
    val aboutMe: String = "",
    val imageBase64: String? = null,
    val online: Boolean = false,
    val unread: Int = 0,
    val systemName: String = "",
    val systemId: String? = null,
)
