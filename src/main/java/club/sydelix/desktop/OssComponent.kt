package club.sydelix.desktop

/** One open-source component and its licence, for attribution. */
data class OssComponent(
    val name: String,
    val version: String,
    val copyright: String,
    val license: OssLicense,
    val source: String,
) {
    companion object {
        /** The components by category, in the order the acknowledgements list them. */
        val grouped: List<Pair<String, List<OssComponent>>>
            get() = listOf("Libraries" to OssComponents.libraries, "Runtime" to OssComponents.runtime)
    }
}
