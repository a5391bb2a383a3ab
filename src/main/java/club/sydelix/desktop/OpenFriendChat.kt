/*
 * Opens a chat from the friend's id and name, third argument null.
 */
package club.sydelix.desktop

internal class OpenFriendChat(private val e: Entry): () -> Unit {
    override operator fun invoke() {
        UiState.openChat(ChatTarget((e as Entry.Friend).f.id, e.f.name, null))
    }
}
