/*
 * A content-type function that returns null for every item it is given.
 */
package club.sydelix.desktop

internal object FriendPickNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
