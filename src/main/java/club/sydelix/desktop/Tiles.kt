package club.sydelix.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import club.sydelix.shared.DesktopPlatform
import club.sydelix.shared.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.jetbrains.skia.Image

/**
 * Map background tiles: downloads OpenStreetMap tiles, caches them on disk and
 * keeps the decoded images in memory. On any error the tile is skipped and a
 * warning is logged.
 */
internal object Tiles {
    /**
     * Mutated only on the Main dispatcher in this file, so Compose state reads see whole updates.
     */
    val images = mutableStateMapOf<String, ImageBitmap>()  // key "z/x/y"
    private val order = ArrayDeque<String>()
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    /** Tiles that failed, with when: they are not asked for again for a minute. */
    private val failed = ConcurrentHashMap<String, Long>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // At most two downloads at a time.
    private val downloads = Semaphore(2)

    private val dir: File
        get() = File(DesktopPlatform.cacheDir, "tiles").apply { mkdirs() }

    fun request(z: Int, x: Int, y: Int) {
        val key = "$z/$x/$y"
        // add() returns false when the key is already being fetched, so repeated requests start
        // one job per tile.
        if (failed[key]?.let { System.currentTimeMillis() - it < 60_000 } == true) return
        if (images.containsKey(key) || !inFlight.add(key)) return
        scope.launch {
            try {
                val f = File(dir, "${z}_${x}_${y}.png")
                // A zero-length cache file is treated as missing and downloaded again.
                val bytes = if (f.exists() && f.length() > 0) {
                    f.readBytes()
                } else downloads.withPermit {
                    val conn = URI((System.getenv("PEERS_TILES") ?: "https://tile.openstreetmap.org/{z}/{x}/{y}.png").replace("{z}", "$z").replace("{x}", "$x").replace("{y}", "$y"))
                        .toURL().openConnection() as HttpURLConnection
                    conn.setRequestProperty("User-Agent", "ExampleApp-Windows (https://app.example)")
                    conn.connectTimeout = 6000; conn.readTimeout = 10000
                    // A non-200 reply gives null, so the job ends without caching; the tile is
                    // marked failed, so a request retries only after a minute.
                    if (conn.responseCode != 200) failed[key] = System.currentTimeMillis()
                    if (conn.responseCode != 200) return@withPermit null
                    val data = conn.inputStream.use { it.readBytes() }
                    // A failed cache write is ignored; the tile still shows from memory.
                    runCatching { f.writeBytes(data) }
                    data
                } ?: return@launch
                val img = Image.makeFromEncoded(bytes).toComposeImageBitmap()
                // order is a plain ArrayDeque, touched only on Main here, which keeps it
                // single-threaded.
                withContext(Dispatchers.Main) {
                    images[key] = img
                    order.addLast(key)
                    // Keep at most 400 tiles in memory, dropping the oldest first.
                    while (order.size > 400) images.remove(order.removeFirst())
                }
            } catch (e: Exception) {
                Log.w("PeersHeat", "tile $key: ${e.message}")
                failed[key] = System.currentTimeMillis()
            } finally {
                inFlight.remove(key)
            }
        }
    }
}
