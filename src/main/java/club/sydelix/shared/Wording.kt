package club.sydelix.shared

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The "Use 'friend' instead of 'peer'" setting, kept with the other settings. */
object Wording {
    private val flow = MutableStateFlow(stored())
    val useFriendFlow: StateFlow<Boolean> = flow

    private fun stored() = Identity.setting("useFriend") as? Boolean ?: false

    var useFriend: Boolean
        get() = flow.value
        set(value) {
            Identity.saveSetting("useFriend", value)
            flow.value = value
        }

    internal fun reload() {
        flow.value = stored()
    }
}

private val friendWord = Regex("\\b([Ff])riend(s?)\\b")
private val peerWord = Regex("\\b([Pp])eer(s?)\\b(?! Code)")

/**
 * [text] in the chosen wording: "Friend(s)" becomes "Peer(s)" unless [Wording.useFriend], and then
 * "Peer(s)" becomes "Friend(s)". Case of the first letter is kept; "Peer Code" stays as it is.
 */
fun W(text: String): String =
    if (Wording.useFriend) {
        peerWord.replace(text) { m -> (if (m.groupValues[1] == "P") "Friend" else "friend") + m.groupValues[2] }
    } else {
        friendWord.replace(text) { m -> (if (m.groupValues[1] == "F") "Peer" else "peer") + m.groupValues[2] }
    }
