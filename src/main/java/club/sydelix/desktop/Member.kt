package club.sydelix.desktop

/**
 * A call member's tile; equality compares all three fields, image included.
 */
internal data class Member(val uuid: String, val name: String, val imageBase64: String?)
