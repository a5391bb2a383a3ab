package club.sydelix.desktop

/**
 * Always null, whatever the item; one shared instance, since it holds no state.
 */
internal object FriendPickNullKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
