package club.sydelix.shared

import org.json.JSONObject
import java.security.SecureRandom

/**
 * Links this PC to the identity on the user's phone: the PC shows a one-time code (and a QR of
 * it), the phone answers the code on the server with its identity, and the PC polls for that.
 */
object DeviceLink {
    private const val TTL_MS = 5 * 60_000L
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    class LinkSession(val code: String, private val createdAt: Long = System.currentTimeMillis()) {
        val qrUrl: String get() = "peersclub://link?code=$code"
        val expired: Boolean get() = System.currentTimeMillis() - createdAt > TTL_MS
    }

    /** The identity a phone answered with, and the systems it is on besides the main one. */
    data class LinkedIdentity(
        val uuid: String,
        val name: String,
        val pairingCode: String,
        val aboutMe: String,
        val imageBase64: String?,
        val systems: List<PeersClubSystem>,
    )

    fun newSession() = LinkSession((1..10).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString(""))

    /** The identity once the phone has answered [s]; null until then. */
    suspend fun poll(s: LinkSession): Result<LinkedIdentity?> =
        PeersApi.call("link_poll", JSONObject().put("code", s.code)).map { r ->
            r.optJSONObject("identity")?.let { o ->
                val list = o.optJSONArray("systems")
                LinkedIdentity(
                    o.getString("uuid"), o.optString("name"), o.optString("pairing_code"), o.optString("about_me"),
                    o.optString("image_base64").ifEmpty { null },
                    (0 until (list?.length() ?: 0)).map { i ->
                        list!!.getJSONObject(i).let {
                            PeersClubSystem(
                                it.getString("id"), it.optString("name"), it.getString("url"),
                                it.optString("color_hex", PeersClubSystems.STANDARD_COLOR), it.optString("my_id").ifEmpty { null },
                            )
                        }
                    },
                )
            }
        }

    /** Stores [identity] as this device's identity, so [Identity.hasProfile] turns true. */
    fun apply(identity: LinkedIdentity) {
        Identity.save(identity.uuid, identity.name, identity.pairingCode)
        Identity.updateProfile(aboutMe = identity.aboutMe, imageBase64 = identity.imageBase64 ?: "")
        identity.systems.forEach { PeersClubSystems.put(it) }
    }
}
