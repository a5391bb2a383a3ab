/*
 * Shows the Profile dialog for the entry's friend, by its id.
 */
package club.sydelix.desktop

internal class OpenFriendProfile(private val e: Entry): () -> Unit {
    override operator fun invoke() { UiState.dialog = Dialog.Profile((e as Entry.Friend).f.id) }
}
