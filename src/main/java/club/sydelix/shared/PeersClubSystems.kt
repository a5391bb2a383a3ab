package club.sydelix.shared

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * A system: a backend this device's peer is on. [myId] is the peer's id there (null: the stored
 * identity's), [profileName] the name it shows there, [openToNew] whether new peers may reach it.
 */
data class PeersClubSystem(
    val id: String,
    val name: String,
    val url: String,
    val colorHex: String = PeersClubSystems.STANDARD_COLOR,
    val myId: String? = null,
    val profileName: String? = null,
    val openToNew: Boolean = true,
)

/**
 * The systems (systems.json) and which one is the default, the one the engine talks to. The main
 * system is always there; its URL is `peers.server` (system property) or env PEERS_SERVER.
 */
object PeersClubSystems {
    const val MAIN_ID = "main"
    const val STANDARD_COLOR = "#DF4B00"
    private const val FILE = "systems.json"

    private var systems: List<PeersClubSystem> = emptyList()
    private var defaultId = MAIN_ID

    private val _themeVersion = MutableStateFlow(0)
    /** Goes up whenever the default system's colour may have changed. */
    val themeVersion: StateFlow<Int> = _themeVersion
    private val _defaultChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val defaultChanged: SharedFlow<Unit> = _defaultChanged
    private val _identityProfileChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val identityProfileChanged: SharedFlow<Unit> = _identityProfileChanged

    init {
        reload()
    }

    private fun mainUrl(): String =
        System.getProperty("peers.server") ?: System.getenv("PEERS_SERVER") ?: "http://127.0.0.1:8787"

    /** Reads the systems from disk, as at start. */
    @Synchronized
    internal fun reload() {
        val o = DesktopPlatform.read(FILE)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        val list = o.optJSONArray("systems") ?: JSONArray()
        systems = (0 until list.length()).map { i ->
            list.getJSONObject(i).let {
                PeersClubSystem(
                    it.getString("id"), it.optString("name"), it.optString("url"),
                    it.optString("colorHex", STANDARD_COLOR), it.optString("myId").ifEmpty { null },
                    if (it.has("profileName")) it.getString("profileName") else null, it.optBoolean("openToNew", true),
                )
            }
        }
        defaultId = o.optString("default", MAIN_ID).takeIf { id -> id == MAIN_ID || systems.any { it.id == id } } ?: MAIN_ID
    }

    private fun store() {
        val list = JSONArray(systems.map {
            JSONObject().put("id", it.id).put("name", it.name).put("url", it.url).put("colorHex", it.colorHex)
                .put("myId", it.myId).put("profileName", it.profileName).put("openToNew", it.openToNew)
        })
        DesktopPlatform.write(FILE, JSONObject().put("default", defaultId).put("systems", list).toString())
    }

    /** Every system, the main one first; its stored settings, with today's URL. */
    @Synchronized
    fun all(): List<PeersClubSystem> {
        val main = systems.firstOrNull { it.id == MAIN_ID }?.copy(url = mainUrl()) ?: PeersClubSystem(MAIN_ID, "PEERS.CLUB", mainUrl())
        return listOf(main) + systems.filter { it.id != MAIN_ID }
    }

    fun byId(id: String): PeersClubSystem? = all().firstOrNull { it.id == id }

    /** The system the engine talks to. */
    fun default(): PeersClubSystem = byId(defaultId) ?: all().first()

    /** The default system's URL. */
    val url: String get() = default().url

    /** True while the main system is the default one. */
    fun defaultActive(): Boolean = default().id == MAIN_ID

    /** The colour of system [systemId] as "#RRGGBB"; null means the default system. */
    fun colorHexFor(systemId: String?): String =
        (if (systemId == null) default() else byId(systemId))?.colorHex ?: STANDARD_COLOR

    /** This peer's id on system [systemId]; null means the default system. */
    fun myIdFor(systemId: String?): String =
        (if (systemId == null) default() else byId(systemId))?.myId ?: Identity.uuid()

    /** Adds [system] or replaces the one with its id. */
    @Synchronized
    fun put(system: PeersClubSystem) {
        systems = systems.filter { it.id != system.id } + system
        store()
        _themeVersion.value++
    }

    private fun change(id: String, how: (PeersClubSystem) -> PeersClubSystem) {
        byId(id)?.let { put(how(it)) }
    }

    /** Makes system [id] the default; the running engine moves there. */
    fun setDefault(id: String) {
        synchronized(this) {
            if (id == defaultId || byId(id) == null) return
            defaultId = id
            store()
            _themeVersion.value++
        }
        Engine.systemChanged()
        _defaultChanged.tryEmit(Unit)
    }

    @Synchronized
    fun setOpenToNew(system: PeersClubSystem, openToNew: Boolean) = change(system.id) { it.copy(openToNew = openToNew) }

    /** Stores the name this peer shows on system [id]; on the main system that is the profile's name. */
    fun setProfileName(id: String, name: String) {
        synchronized(this) { change(id) { it.copy(profileName = name) } }
        if (id == MAIN_ID) Identity.updateProfile(name = name)
        _identityProfileChanged.tryEmit(Unit)
    }

    @Synchronized
    internal fun clear() {
        systems = emptyList()
        defaultId = MAIN_ID
        DesktopPlatform.write(FILE, null)
        _themeVersion.value++
        _defaultChanged.tryEmit(Unit)
    }
}
