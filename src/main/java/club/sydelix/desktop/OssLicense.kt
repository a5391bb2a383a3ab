package club.sydelix.desktop

/** A licence whose text is bundled under /licenses. */
enum class OssLicense(
    /** Human-readable licence name */
    val title: String,
    private val resourceName: String,
    /** Whether the text starts with the component's copyright line */
    private val noticeWrapped: Boolean,
) {
    APACHE2("Apache License 2.0", "apache-2.0.txt", noticeWrapped = false),
    BSD3("BSD 3-Clause License", "bsd-3-clause.txt", noticeWrapped = true),
    BSD2("BSD 2-Clause License", "bsd-2-clause.txt", noticeWrapped = true),
    MIT("MIT License", "mit.txt", noticeWrapped = true),
    LGPL21("GNU Lesser General Public License 2.1", "lgpl-2.1.txt", noticeWrapped = false),
    GPL2_CPE(
        "GNU General Public License 2.0 with Classpath Exception",
        "gpl-2.0-classpath.txt",
        noticeWrapped = false,
    ),
    PUBLIC_DOMAIN("Public Domain", "public-domain.txt", noticeWrapped = false);

    /**
     * The licence text, with the third-party copyright line prepended where the licence asks for it.
     */
    fun text(copyright: String): String = buildString {
        if (noticeWrapped) {
            append("Copyright ").append(copyright).append('\n').append('\n')
        }
        append(
            runCatching {
                // A missing file gives null and a read error is caught, so both fall back to the
                // message below.
                OssLicense::class.java.getResourceAsStream("/licenses/$resourceName")
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            }.getOrNull()
                ?: "The licence text is not bundled in this build; see the project page.",
        )
    }
}
