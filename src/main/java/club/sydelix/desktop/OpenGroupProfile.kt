/*
 * Shows the GroupProfile dialog for the entry's group, by its id.
 */
package club.sydelix.desktop

internal class OpenGroupProfile(private val e: Entry): () -> Unit {
    override operator fun invoke() {
        UiState.dialog = Dialog.GroupProfile((e as Entry.Group).g.id)
    }
}
