/*
 * Hands the entry's friend to UiState; other entries fail the cast.
 */
package club.sydelix.desktop

internal class FriendNameAction(private val e: Entry): () -> Unit {
    override operator fun invoke() {
        UiState.friendNameAction((e as Entry.Friend).f)
    }
}
