package club.sydelix.shared

import org.json.JSONObject

/** The heat map's look-ups on the default system. */
object HeatVenues {
    data class City(val name: String, val lat: Double, val lon: Double)

    /** The city named (or starting with) [query]; null when none is found or the server is out of reach. */
    suspend fun findCity(query: String): City? =
        PeersApi.call("find_city", JSONObject().put("query", query)).getOrNull()
            ?.let { City(it.getString("name"), it.getDouble("lat"), it.getDouble("lon")) }
}
