package club.sydelix.shared

/** Chat notifications, shown by the desktop through these hooks (null: not shown). */
object ChatNotifier {
    /** (conversation key, title, body, extras): extras "group_id" and "sender_id". */
    @Volatile
    var postBanner: ((key: String, title: String, body: String, extras: Map<String, String>) -> Unit)? = null

    /** Removes the banners of a conversation. */
    @Volatile
    var clearFor: ((key: String) -> Unit)? = null

    /** Removes the banner of a waiting chat request. */
    @Volatile
    var clearIncomingChat: (() -> Unit)? = null
}
