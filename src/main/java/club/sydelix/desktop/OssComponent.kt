package club.sydelix.desktop

/** One open-source component and its licence, for attribution. */
data class OssComponent(
    val name: String,
    val version: String,
    val copyright: String,
    val license: OssLicense,
    val url: String,
)
