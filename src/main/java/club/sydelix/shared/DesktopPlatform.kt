package club.sydelix.shared

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** Where the desktop app keeps its files, and what kind of build it runs as. */
object DesktopPlatform {
    /**
     * Local state (profile, settings, chats, history, the single-instance port file): system
     * property `peers.data.dir`, else env `PEERS_DATA_DIR`, else a folder in the user's home.
     * Created on first use.
     */
    val dataDir: File
        get() = File(
            System.getProperty("peers.data.dir") ?: System.getenv("PEERS_DATA_DIR")
                ?: File(System.getProperty("user.home"), ".peersclub").path
        ).apply { mkdirs() }

    /** Files that can be fetched again (videos, tiles, exports). */
    val cacheDir: File get() = File(dataDir, "cache").apply { mkdirs() }

    /** True in a jpackage build, whose launcher sets `jpackage.app-path`. */
    val packaged: Boolean get() = System.getProperty("jpackage.app-path") != null

    /** The text of [name] under [dataDir], or null when there is no such file. */
    internal fun read(name: String): String? =
        File(dataDir, name).takeIf { it.isFile }?.let { f -> runCatching { f.readText() }.getOrNull() }

    /** Replaces [name] under [dataDir] with [text] in one step; null deletes it. */
    internal fun write(name: String, text: String?) {
        val file = File(dataDir, name)
        if (text == null) {
            file.delete()
            return
        }
        file.parentFile.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text)
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
