package club.sydelix.desktop

import club.sydelix.shared.ChatNotifier
import club.sydelix.shared.ContactMute

/**
 * Desktop hook for showing a chat notification as an OS banner: which banner is posted and its
 * text are decided by [ChatNotifier.postBanner]; `show(title, body, silent)` is set by the
 * platform code that actually displays it. While [show] is null, banners are not shown.
 */
object Banners {
    /**
     * Volatile so a hook set by the platform code on one thread is seen by the thread that posts
     * banners.
     */
    @Volatile
    var show: ((title: String, body: String, silent: Boolean) -> Unit)? = null

    /** Hooks up ChatNotifier. A banner is silent when the conversation is muted, or — for a
     *  non-group message — when the sender is muted. Clearing is a no-op on desktop. */
    fun install() {
        // An empty group_id is treated as no group, so the sender's mute also applies.
        ChatNotifier.postBanner = { conversationKey, title, body, extras ->
            val groupId = extras["group_id"]?.takeIf { it.isNotEmpty() }
            val muted = ContactMute.isMuted(conversationKey) ||
                (groupId == null && ContactMute.isMuted(extras["sender_id"]))
            show?.invoke(title, body, muted)
        }
        // Clear requests are accepted and ignored.
        ChatNotifier.clearFor = { }
        ChatNotifier.clearIncomingChat = { }
    }
}

/** The call form of `Banners.show = f`. */
fun Banners.setShow(f: (title: String, body: String, silent: Boolean) -> Unit) { show = f }
