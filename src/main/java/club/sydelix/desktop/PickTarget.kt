/*
 * Immutable value for a pick target, with equality over all four fields.
 */
package club.sydelix.desktop

data class PickTarget(val id: String, val name: String, val imageBase64: String?, val isGroup: Boolean)
