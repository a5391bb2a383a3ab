/*
 * Keeps live beacon locations current from incoming JSON messages and republishes the shown heat
 * spots after each handled message. Messages with a non-empty system id are dropped. A
 * LOCATIONS_CHANGED message refetches the whole list, and any other message patches occupancy by
 * location id.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableState
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import club.sydelix.shared.PeersClubSystems
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class LocationsCollector(
    private val liveLocations: MutableState<List<PeersApi.BeaconLocation>>,
    private val simulation: Boolean,
    private val spots: List<HeatSpot>,
    private val shown: MutableState<List<HeatSpot>>,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        if (value.optString("_systemId").isNotEmpty()) return
        if (value.optString("type") == "LOCATIONS_CHANGED") {
            if (PeersClubSystems.defaultActive()) {
                liveLocations.value = PeersApi.locations(Identity.peerId())
            } else {
                liveLocations.value = emptyList()
            }
        } else {
            val incoming = value.optJSONArray("locations")
            // Builds an id-to-occupancy map. A missing array gives an empty map, and a repeated id
            // keeps its last occupancy.
            val byId =
                (0 until (incoming?.length() ?: 0))
                    .mapNotNull { i ->
                        incoming?.optJSONObject(i)?.let { it.optInt("id") to it.optInt("occupancy") }
                    }
                    .toMap()
            // Locations not named in the update keep their old occupancy, and update ids with no
            // existing location are ignored.
            liveLocations.value =
                liveLocations.value.map { l -> byId[l.id]?.let { l.copy(occupancy = it) } ?: l }
        }
        publishSpots(simulation, spots, liveLocations, shown)
    }
}
