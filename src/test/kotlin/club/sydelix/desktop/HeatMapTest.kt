/*
 * Checks two parts of the heat map: the live spots built from venue occupancy that the server
 * pushes over the signalling messages, and the zoom arithmetic. The first test feeds
 * LocationsCollector from SignalingClient.messages and reads the two states it fills, the raw
 * beacon list and the spots shown. The second drives moveTo and zoomBy on plain mutable states
 * that hold the zoom, the centre, a camera flag and a stamp.
 */
package club.sydelix.desktop

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import club.sydelix.shared.PeersApi
import club.sydelix.shared.SignalingClient
import club.sydelix.shared.StandIn
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HeatMapTest : StandIn() {
    @Test
    fun `live spots follow the venues' occupancy the server pushes while the map is open`() = runBlocking {
        val live = mutableStateOf<List<PeersApi.BeaconLocation>>(emptyList())
        val shown = mutableStateOf<List<HeatSpot>>(emptyList())
        // UNDISPATCHED runs the collector on this thread up to its first suspension, so the
        // collection has started before the map is shown and the first check-in is posted.
        val job = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { SignalingClient.messages.collect(LocationsCollector(live, false, emptyList(), shown)) }
        SignalingClient.mapVisible(true)
        post("check_in", JSONObject().put("uuid", "bo").put("venue_id", 1))
        check("bo at Leidseplein") { shown.value.map { it.name to it.peers } == listOf("Leidseplein" to 1) }
        // Same venues, a new count: an occupancy message patches the list in place.
        post("check_in", JSONObject().put("uuid", "cy").put("venue_id", 1))
        check("two there") { shown.value.singleOrNull()?.peers == 2 }
        // After the in-place patch the venue still carries its happy hour; only the count changed.
        assertTrue(shown.value.single().happyHour != null)
        // A venue nobody knows is left off the map.
        post("check_in", JSONObject().put("uuid", "cy").put("venue_id", 999))
        // Cy's move leaves Leidseplein at one peer, and the raw list now has two entries while
        // only one spot is shown.
        check("unknown venue skipped") { live.value.size == 2 && shown.value.map { it.peers } == listOf(1) }
        // runBlocking does not return while a child coroutine is still running.
        job.cancel()
    }

    @Test
    fun `zooming keeps the place under the pointer and stops at the zoom limits`() {
        val zoom = mutableStateOf(2); val cx = mutableStateOf(0.0); val cy = mutableStateOf(0.0)
        val hasCamera = mutableStateOf(false); val stamp = mutableLongStateOf(0L)
        val view = mutableStateOf(IntSize(800, 600))
        moveTo(zoom, cx, cy, hasCamera, stamp, 52.3639, 4.8833, 17)
        assertEquals(17, zoom.value); assertTrue(hasCamera.value)
        val anchor = Offset(700f, 100f)
        // World position under the anchor in an 800 by 600 view, whose centre is (400, 300), at
        // 256 times 2^zoom pixels per unit.
        fun under() = (cx.value + (anchor.x - 400) / (256.0 * (1 shl zoom.value))) to (cy.value + (anchor.y - 300) / (256.0 * (1 shl zoom.value)))
        val before = under()
        zoomBy(zoom, view, cx, cy, stamp, 1, anchor, Density(1f))
        assertEquals(18, zoom.value)
        // From 17 to 18 the scale doubles, so the centre moves towards the anchor by half its
        // former offset: 300 / 33,554,432 − 300 / 67,108,864 ≈ 4.47e-6 in x.
        assertTrue(abs(under().first - before.first) < 1e-12 && abs(under().second - before.second) < 1e-12)
        zoomBy(zoom, view, cx, cy, stamp, 1, anchor, Density(1f))
        // At 18 a further step is refused: the zoom stays 18, and the stamp reads 2 after moveTo
        // and both zoom calls.
        assertEquals(18 to 2L, zoom.value to stamp.longValue)
    }
}
