/*
 * Holds the muted keys in a state flow read from mutes.json on first use; setMuted and clear
 * update the flow, then rewrite or delete the whole file while holding the object's lock.
 */
package club.sydelix.shared

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/** Muted conversations (mutes.json): a key is a friend's id or a group's key. */
object ContactMute {
    private const val FILE = "mutes.json"

    val muted = MutableStateFlow(load())

    /**
     * A missing file and an unreadable one both give an empty set.
     */
    private fun load(): Set<String> = DesktopPlatform.read(FILE)?.let { text ->
        runCatching { JSONArray(text).let { a -> (0 until a.length()).mapTo(HashSet()) { a.getString(it) } } }.getOrNull()
    } ?: emptySet()

    internal fun reload() {
        muted.value = load()
    }

    fun isMuted(key: String?): Boolean = key != null && key in muted.value

    @Synchronized
    fun setMuted(key: String, muted: Boolean) {
        // Adding a key already present, or removing one that is absent, still rewrites the file.
        val now = if (muted) this.muted.value + key else this.muted.value - key
        this.muted.value = now
        DesktopPlatform.write(FILE, JSONArray(now).toString())
    }

    @Synchronized
    internal fun clear() {
        muted.value = emptySet()
        DesktopPlatform.write(FILE, null)
    }
}
