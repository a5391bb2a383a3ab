package club.sydelix.desktop

/**
 * Visible only in this file; equality compares all three fields, image included.
 */
private data class Member(val uuid: String, val name: String, val imageBase64: String?)
