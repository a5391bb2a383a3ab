/*
 * Grid content-type lookup that returns null for every item.
 */
package club.sydelix.desktop

internal object NullGridContentType : (kotlin.Any?) -> kotlin.Nothing? {
    override operator fun invoke(it: kotlin.Any?): kotlin.Nothing? = null
}
