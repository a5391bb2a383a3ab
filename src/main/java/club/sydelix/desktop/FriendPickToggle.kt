/*
 * Toggles friend f's id in the shared selection set: it removes the id when sel is true and adds
 * it otherwise.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableState

internal class FriendPickToggle(
    private val sel: Boolean,
    private val f: PickTarget,
    private val selectedDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Builds a new set from the current selection and stores it back, so the old set is left
        // unchanged.
        setFriendPickSelection(
            selectedDelegate,
            if (sel) {
                friendPickSelection(selectedDelegate) - f.id
            } else {
                friendPickSelection(selectedDelegate) + f.id
            },
        )
    }
}
