/*
 * Searches for a city by name and recenters the map camera on it, running as a suspend lambda over
 * a coroutine scope.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import club.sydelix.shared.HeatVenues
import kotlinx.coroutines.CoroutineScope

class CityJump(
    private val query: String,
    private val zoom: MutableState<Int>,
    private val cx: MutableState<Double>,
    private val cy: MutableState<Double>,
    private val hasCamera: MutableState<Boolean>,
    private val cameraStamp: MutableLongState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null lookup result falls through to the toast, while a hit recenters at zoom 15.
        HeatVenues.findCity(query)?.let { moveTo(zoom, cx, cy, hasCamera, cameraStamp, it.lat, it.lon, 15) }
            ?: UiState.showToast("City not found")
    }
}
