package club.sydelix.shared

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Whether the app's window has the focus; the desktop reports it. */
object AppFocus {
    private val _foreground = MutableStateFlow(false)
    val foreground: StateFlow<Boolean> = _foreground

    /** In the foreground again, the open chat's messages are read. */
    fun setForeground(value: Boolean) {
        _foreground.value = value
        if (value) ChatManager.activeChat.value?.let { ChatManager.markRead(it.peerId) }
    }
}
