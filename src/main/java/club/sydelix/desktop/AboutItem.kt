package club.sydelix.desktop

/**
 * One item of the About gallery: the image as base64 and whether it is a video.
 */
internal data class AboutItem(val imageBase64: String, val isVideo: Boolean)
