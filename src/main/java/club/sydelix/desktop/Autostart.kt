package club.sydelix.desktop

import com.sun.jna.Platform
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

/**
 * "Start at Login" for the Windows build via the per-user Run key (HKCU, no admin). We register
 * the launcher path that jpackage passes via the `jpackage.app-path` system property. All failures
 * are non-fatal: the toggle simply doesn't apply, without crashing.
 */
internal object Autostart {
    private const val KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val NAME = "PeersClub"

    /** Old registration name (PEERS.CLUB) — recognized when reading and removed on writes. */
    private const val LEGACY_NAME = "PEERS.CLUB"
    /**
     * Null when the property is unset; then available is false and isEnabled and set do nothing.
     */
    private val launcher: String? = System.getProperty("jpackage.app-path")
    val available: Boolean get() = Platform.isWindows() && launcher != null

    fun isEnabled(): Boolean {
        if (!available) return false
        return runCatching {
            // An entry under either name counts as enabled, so a registration left under the
            // legacy name still shows the toggle as on.
            Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, NAME) ||
                Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, LEGACY_NAME)
        }.getOrDefault(false)
    }

    fun set(enabled: Boolean) {
        if (!available) return
        runCatching {
            // Remove the entry under the old name so only one entry remains.
            if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, LEGACY_NAME)) {
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY, LEGACY_NAME)
            }
            if (enabled) {
                // The path is wrapped in double quotes so Windows reads a launcher path containing
                // spaces as one executable when it runs the Run entry.
                Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY, NAME, "\"$launcher\"")
            } else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, KEY, NAME)) {
                // Deleting only an existing value makes turning off an already-off toggle do
                // nothing.
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY, NAME)
            }
        }
    }
}
