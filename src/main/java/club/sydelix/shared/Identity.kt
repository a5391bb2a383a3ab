package club.sydelix.shared

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * The stored profile of this device's peer (identity.json) and the app's settings
 * (settings.json), both under [DesktopPlatform.dataDir].
 */
object Identity {
    private const val PROFILE = "identity.json"
    private const val SETTINGS = "settings.json"

    private var profile = load(PROFILE)
    private var settings = load(SETTINGS)

    /** Mirrors [hasProfile] for observers; the UI sets it at start. */
    val hasProfileFlow = MutableStateFlow(hasProfile())

    private fun load(name: String) = DesktopPlatform.read(name)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    /** Drops what is held in memory and reads both files again, as at start. */
    @Synchronized
    internal fun reload() {
        profile = load(PROFILE)
        settings = load(SETTINGS)
        hasProfileFlow.value = hasProfile()
        Wording.reload()
    }

    fun hasProfile(): Boolean = uuid().isNotEmpty()

    /** This peer's id on the default system ([PeersClubSystems.myIdFor]); "" without a profile. */
    fun peerId(): String = PeersClubSystems.myIdFor(null)

    /** The stored identity's id, this peer's on the main system; "" without a profile. */
    @Synchronized
    internal fun uuid(): String = profile.optString("uuid")

    @Synchronized
    fun name(): String = profile.optString("name")

    @Synchronized
    fun aboutMe(): String = profile.optString("aboutMe")

    @Synchronized
    fun imageBase64(): String? = profile.optString("imageBase64").ifEmpty { null }

    /** The 6-character code others use to send a friend request. */
    @Synchronized
    fun pairingCode(): String = profile.optString("pairingCode")

    /** Stores a new profile, replacing any earlier one. */
    @Synchronized
    fun save(uuid: String, displayName: String, pairingCode: String) {
        profile = JSONObject().put("uuid", uuid).put("name", displayName).put("pairingCode", pairingCode)
        DesktopPlatform.write(PROFILE, profile.toString())
        hasProfileFlow.value = true
    }

    /** Changes the given parts of the stored profile; null leaves a part as it is, "" clears the image. */
    @Synchronized
    fun updateProfile(name: String? = null, aboutMe: String? = null, imageBase64: String? = null) {
        name?.let { profile.put("name", it) }
        aboutMe?.let { profile.put("aboutMe", it) }
        imageBase64?.let { profile.put("imageBase64", it) }
        DesktopPlatform.write(PROFILE, profile.toString())
    }

    @Synchronized
    fun saveTestIdentity(test: Boolean) {
        profile.put("testIdentity", test)
        DesktopPlatform.write(PROFILE, profile.toString())
    }

    /** Forgets the profile, the settings and every local store but the chats (ChatStore.clearAll). */
    fun clearAll() {
        synchronized(this) {
            profile = JSONObject()
            settings = JSONObject()
            DesktopPlatform.write(PROFILE, null)
            DesktopPlatform.write(SETTINGS, null)
            hasProfileFlow.value = false
        }
        Wording.reload()
        ContactMute.clear()
        PendingInvites.clear()
        HistoryStore.clear()
        PeersClubSystems.clear()
    }

    // ---- settings ----

    @Synchronized
    private fun put(key: String, value: Any?) {
        settings.put(key, value)
        DesktopPlatform.write(SETTINGS, settings.toString())
    }

    @Synchronized
    internal fun setting(key: String): Any? = settings.opt(key)

    internal fun saveSetting(key: String, value: Any?) = put(key, value)

    fun friendsListView(): Boolean = setting("friendsListView") as? Boolean ?: true
    fun saveFriendsListView(on: Boolean) = put("friendsListView", on)

    fun audioBeforeVideo(): Boolean = setting("audioBeforeVideo") as? Boolean ?: false
    fun saveAudioBeforeVideo(on: Boolean) = put("audioBeforeVideo", on)

    /** 0 opens the chat, 1 an audio call, 2 a video call, 3 the profile. */
    fun friendNameTapAction(): Int = setting("friendNameTapAction") as? Int ?: 0
    fun saveFriendNameTapAction(action: Int) = put("friendNameTapAction", action)

    fun singleCardView(): Boolean = setting("singleCardView") as? Boolean ?: false
    fun saveSingleCardView(on: Boolean) = put("singleCardView", on)

    fun heatMapSimulation(): Boolean = setting("heatMapSimulation") as? Boolean ?: false
    fun saveHeatMapSimulation(on: Boolean) = put("heatMapSimulation", on)

    /** The heat map's last view as "lat,lon,zoom"; null for none. */
    fun heatMapCamera(): String? = setting("heatMapCamera") as? String
    fun saveHeatMapCamera(camera: String?) = put("heatMapCamera", camera)

    /** The chosen camera's name; "" for the default camera. */
    fun cameraName(): String = setting("cameraName") as? String ?: ""
    fun saveCameraName(name: String) = put("cameraName", name)
}
