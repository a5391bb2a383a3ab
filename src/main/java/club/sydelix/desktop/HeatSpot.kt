/*
 * Holds one map heat point with its position, peer count, intensity, name and optional happy hour.
 */
package club.sydelix.desktop

internal data class HeatSpot(
    val key: String,
    val lat: Double,
    val lon: Double,
    val peers: Int,
    val intensity: Double,
    val name: String,
    val happyHour: HappyHour? = null,
)
