/*
 * Opens a chat built from the group's key, name and id.
 */
package club.sydelix.desktop

internal class OpenGroupChat(private val e: Entry): () -> Unit {
    override operator fun invoke() {
        UiState.openChat(with((e as Entry.Group).g) { ChatTarget(key, name, id) })
    }
}
