package club.sydelix.desktop

import androidx.compose.runtime.MutableState

internal class FriendPickToggle(
    private val sel: Boolean,
    private val f: PickTarget,
    private val selectedDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        friendPickPanelLambda2(
            selectedDelegate,
            if (sel) {
                friendPickPanelLambda1(selectedDelegate) - f.id
            } else {
                friendPickPanelLambda1(selectedDelegate) + f.id
            },
        )
    }
}
