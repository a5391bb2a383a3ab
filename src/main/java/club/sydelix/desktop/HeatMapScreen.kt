/*
 * Draws a pannable, zoomable Web Mercator tile map with venue spots whose glow grows with their
 * peer count, and reuses the same map as a pin picker for sharing a location. HeatMapScreen owns
 * the state. An effect keyed on the simulation switch fills `shown` through publishSpots, either
 * from the seeded simulation or from fetched live locations, then keeps collecting server messages
 * into it. MapCamera holds the view centre as unit-square Mercator coordinates plus a zoom.
 * moveTo, zoomBy, drags and the handlers given the camera states all change it and bump its stamp,
 * which triggers a debounced save. Each composition, MapView works out the visible tile range,
 * asks Tiles for those tiles, and draws whatever images are cached.
 */
package club.sydelix.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.ChatManager
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import club.sydelix.shared.SignalingClient
import java.util.Locale
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sinh
import kotlin.math.tan
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * At zoom 2 the world is 4 tiles wide; each step up doubles the tile count per side.
 */
private const val MIN_ZOOM = 2
private const val MAX_ZOOM = 18
/** A tile's side in dp; tiles are 256 px images. */
private const val TILE_DP = 256f

/**
 * The venues the map knows: where they are and their happy hours. The server reports only each
 * venue's id and how many peers are there now (PeersApi.locations).
 */
private val VENUES = listOf(
    HeatSpot("1", 52.36410, 4.88280, 0, 0.0, "Leidseplein", HappyHour("17:00 and 19:00", "Two drinks for the price of one")),
    HeatSpot("2", 52.36275, 4.88300, 0, 0.0, "Max Euweplein"),
    HeatSpot("3", 52.36200, 4.88800, 0, 0.0, "Spiegelgracht", HappyHour("16:00 and 18:00", "Half-price bites")),
    HeatSpot("4", 52.35800, 4.88180, 0, 0.0, "Museumplein"),
    HeatSpot("5", 52.36050, 4.87600, 0, 0.0, "Vondelpark"),
    HeatSpot("6", 52.36720, 4.88480, 0, 0.0, "Leidsegracht"),
    HeatSpot("7", 52.36000, 4.88950, 0, 0.0, "Weteringschans"),
    HeatSpot("8", 52.36630, 4.89670, 0, 0.0, "Rembrandtplein", HappyHour("18:00 and 20:00", "A free second beer")),
)

/** Twenty peers or more make a spot burn at full heat. */
private fun intensityOf(peers: Int): Double = (peers / 20.0).coerceIn(0.0, 1.0)

/** The simulation: every venue with a made-up crowd, the same on every run. */
private val SIMULATED = Random(7).let { random -> VENUES.map { venue -> (3 + random.nextInt(38)).let { crowd -> venue.copy(key = "sim-${venue.key}", peers = crowd, intensity = intensityOf(crowd)) } } }

/** What the map shows: the simulated spots, or the venues that have peers at them now. */
internal fun publishSpots(
    simulation: Boolean,
    spots: List<HeatSpot>,
    liveLocations: MutableState<List<PeersApi.BeaconLocation>>,
    shown: MutableState<List<HeatSpot>>,
) {
    // Live mode keeps only locations with occupancy above zero and matches each id, as a string,
    // to a VENUES key; ids with no venue are dropped by mapNotNull. For example, id 3 with
    // occupancy 10 becomes the Spiegelgracht spot with 10 peers and intensity 0.5.
    shown.value = if (simulation) spots else liveLocations.value.filter { it.occupancy > 0 }.mapNotNull { location ->
        VENUES.firstOrNull { it.key == "${location.id}" }?.copy(peers = location.occupancy, intensity = intensityOf(location.occupancy))
    }
}

// Web Mercator: the world is the unit square, x east from -180°, y south from 85.05°.
private fun mercX(lon: Double) = (lon + 180.0) / 360.0
/**
 * Latitude is clamped to ±85.05 so tan and 1/cos stay finite and y stays within about [0, 1].
 */
private fun mercY(lat: Double): Double {
    val r = lat.coerceIn(-85.05, 85.05) * PI / 180.0
    // Traced: latitude 0 gives ln(0 + 1) = 0, so y = 0.5; latitudes toward 85.05 push y toward 0.
    return (1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0
}
/**
 * Inverse of mercX: x = 0.5 gives longitude 0.
 */
private fun lonOf(x: Double) = x * 360.0 - 180.0
/**
 * Inverse of mercY: y = 0.5 gives sinh(0) = 0, so latitude 0.
 */
private fun latOf(y: Double) = atan(sinh(PI * (1.0 - 2.0 * y))) * 180.0 / PI
/** The world's width in px at zoom [z]. */
private fun worldPx(z: Int, density: Float) = TILE_DP * density * (1 shl z)
/** x wrapped into [0, 1): the map repeats east and west. */
private fun wrapX(x: Double) = x - floor(x)

/** Centres the map on [lat], [lon] at zoom [z]. */
internal fun moveTo(
    zoom: MutableState<Int>,
    cx: MutableState<Double>,
    cy: MutableState<Double>,
    hasCamera: MutableState<Boolean>,
    cameraStamp: MutableLongState,
    lat: Double,
    lon: Double,
    z: Int,
) {
    // The zoom is clamped, x is wrapped and y comes straight from mercY, so any latitude or
    // longitude lands on a valid camera.
    zoom.value = z.coerceIn(MIN_ZOOM, MAX_ZOOM)
    cx.value = wrapX(mercX(lon))
    cy.value = mercY(lat)
    // Marking the camera as set lets the save effect store it and stops the start-up location
    // lookup from moving it.
    hasCamera.value = true
    // Bumping the stamp restarts HeatMapScreen's save effect.
    cameraStamp.longValue++
}

/** Zooms in or out by [step], keeping the place under [anchor] (px in the view) where it is. */
internal fun zoomBy(
    zoom: MutableState<Int>,
    viewSize: MutableState<IntSize>,
    cx: MutableState<Double>,
    cy: MutableState<Double>,
    cameraStamp: MutableLongState,
    step: Int,
    anchor: Offset,
    density: Density,
) {
    // At either zoom limit the step changes nothing, so it returns early without moving the centre
    // or bumping the stamp.
    val z = (zoom.value + step).coerceIn(MIN_ZOOM, MAX_ZOOM)
    if (z == zoom.value) return
    // dx and dy are the anchor's pixel offset from the view centre.
    val dx = anchor.x - viewSize.value.width / 2.0
    val dy = anchor.y - viewSize.value.height / 2.0
    val before = worldPx(zoom.value, density.density)
    val after = worldPx(z, density.density)
    // The point under the anchor sits at cx + dx/before. Keeping it there at the new zoom needs
    // newCx + dx/after to equal that, so the centre moves by dx/before − dx/after. Traced at
    // density 1 from zoom 2 to 3: before 1024, after 2048, dx 256, so cx moves by 0.25 − 0.125 =
    // 0.125.
    cx.value = wrapX(cx.value + dx / before - dx / after)
    cy.value = (cy.value + dy / before - dy / after).coerceIn(0.0, 1.0)
    // zoom is written last because `before` had to be computed from the old zoom.
    zoom.value = z
    cameraStamp.longValue++
}

/** Where the map looks; [stamp] is bumped on every move. */
private class MapCamera(saved: String?) {
    /**
     * The saved text must be exactly "lat,lon,zoom". Any other count of parts leaves all three
     * null, and each part that fails to parse falls back on its own.
     */
    private val parts = saved?.split(",")?.takeIf { it.size == 3 }
    private val lat = parts?.get(0)?.toDoubleOrNull()
    private val lon = parts?.get(1)?.toDoubleOrNull()
    private val z = parts?.get(2)?.toIntOrNull()
    /**
     * Defaults: zoom 2, longitude 0 (cx 0.5) and latitude 20.
     */
    val zoom = mutableStateOf((z ?: MIN_ZOOM).coerceIn(MIN_ZOOM, MAX_ZOOM))
    val cx = mutableStateOf(lon?.let { wrapX(mercX(it)) } ?: 0.5)
    val cy = mutableStateOf(lat?.let { mercY(it) } ?: mercY(20.0))
    val viewSize = mutableStateOf(IntSize.Zero)
    /**
     * hasCamera is true only when all three parts parse. A partial save still seeds the values it
     * has, but the start-up location lookup may then replace them.
     */
    val hasCamera = mutableStateOf(lat != null && lon != null && z != null)
    val stamp = mutableLongStateOf(0L)

    fun lat() = latOf(cy.value)
    fun lon() = lonOf(cx.value)
    /**
     * Locale.ROOT keeps '.' as the decimal mark, so this text splits on ',' and parses back
     * through the constructor. For example, lat 52.364, lon 4.8828 at zoom 15 gives
     * "52.36400,4.88280,15".
     */
    fun text() = String.format(Locale.ROOT, "%.5f,%.5f,%d", lat(), lon(), zoom.value)
}

/** The heat map: tiles, venues glowing by how many peers are there, a city search and the simulation switch. */
@Composable
fun HeatMapScreen() {
    // The screen's camera starts from the saved text, so reopening the map returns to the last
    // view saved.
    val cam = remember { MapCamera(Identity.heatMapCamera()) }
    val simulation = remember { mutableStateOf(Identity.heatMapSimulation()) }
    val liveLocations = remember { mutableStateOf<List<PeersApi.BeaconLocation>>(emptyList()) }
    val shown = remember { mutableStateOf<List<HeatSpot>>(emptyList()) }
    val happy = remember { mutableStateOf<HeatSpot?>(null) }
    val query = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // The server sends venue changes only while the map is open.
    DisposableEffect(Unit) { SignalingClient.mapVisible(true); MapVisibilityDisposable() }
    // The effect is keyed on the switch, so toggling it cancels the running collection and starts
    // again. Spots are published at once, in live mode from whatever liveLocations already holds,
    // then republished after the fetch. The final collect keeps running until the next toggle or
    // until the screen leaves, and the collector is given the switch value from the time of
    // launch.
    LaunchedEffect(simulation.value) {
        publishSpots(simulation.value, SIMULATED, liveLocations, shown)
        if (!simulation.value) {
            liveLocations.value = PeersApi.locations(Identity.peerId())
            publishSpots(false, SIMULATED, liveLocations, shown)
        }
        SignalingClient.messages.collect(LocationsCollector(liveLocations, simulation.value, SIMULATED, shown))
    }
    // With no saved camera, the desktop's location decides where the map starts.
    LaunchedEffect(Unit) {
        // A saved or already-set camera wins over the desktop's location.
        if (cam.hasCamera.value) return@LaunchedEffect
        // The camera is checked again after the lookup, so a drag or search made while waiting is
        // not overwritten. A found location opens at zoom 15, and each failure kind gets its own
        // toast.
        when (val r = DesktopLocation.current()) {
            is DesktopLocation.Result.Found ->
                if (!cam.hasCamera.value) moveTo(cam.zoom, cam.cx, cam.cy, cam.hasCamera, cam.stamp, r.latitude, r.longitude, 15)
            DesktopLocation.Result.Denied -> UiState.showToast("Location access is turned off: search for a city")
            DesktopLocation.Result.NoFix -> UiState.showToast("Your location could not be found: search for a city")
            DesktopLocation.Result.Unavailable -> UiState.showToast("Location is not available here: search for a city")
        }
    }
    // The camera is saved half a second after the last move.
    LaunchedEffect(cam.stamp.longValue) {
        // Because the effect restarts on every stamp change, each move cancels the pending delay.
        // Only a camera left still for 500 ms is saved, and nothing is saved before any camera has
        // been set.
        if (!cam.hasCamera.value) return@LaunchedEffect
        delay(500)
        Identity.saveHeatMapCamera(cam.text())
    }

    Box(Modifier.fillMaxSize().background(Brand.surfacePlaceholder)) {
        // Tapping a spot opens the sheet only if that venue has a happy hour.
        MapView(cam, shown.value, Modifier.fillMaxSize()) { s -> if (s.happyHour != null) happy.value = s }
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // Blank queries do nothing. The trimmed query and the camera states go to CityJump,
            // launched in the screen's scope.
            val search = { if (query.value.isNotBlank()) scope.launch(block = CityJump(query.value.trim(), cam.zoom, cam.cx, cam.cy, cam.hasCamera, cam.stamp)) }
            // The key handler returns true, consuming the key, only for an Enter key-down, which
            // runs the search; every other key reaches the field.
            SearchField(
                query.value, { query.value = it }, "Find a city",
                Modifier.weight(1f).background(Brand.surfaceOverlay.copy(alpha = 0.85f), RoundedCornerShape(12.dp))
                    .onPreviewKeyEvent { e -> (e.type == KeyEventType.KeyDown && e.key == Key.Enter).also { if (it) search() } },
            )
            RoundIconButton(Icons.Filled.Search) { search() }
            Row(
                Modifier.background(Brand.surfaceOverlay.copy(alpha = 0.85f), RoundedCornerShape(12.dp)).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Simulation", color = Color.White, fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                // The switch's new value is saved right away and also restarts the spots effect
                // keyed on it.
                Switch(
                    simulation.value,
                    { simulation.value = it; Identity.saveHeatMapSimulation(it) },
                    colors = SwitchDefaults.colors(checkedTrackColor = Brand.orange),
                )
            }
        }
        // The sheet is shown while `happy` holds a venue; closing it clears that venue.
        happy.value?.let { s -> HappyHourSheet(s) { happy.value = null } }
    }
}

/** The "Today Happy Hour" sheet of a venue. */
@Composable
private fun HappyHourSheet(s: HeatSpot, onClose: () -> Unit) {
    // A venue with no happy hour shows no sheet.
    val h = s.happyHour ?: return
    ModalPanel(h.title, width = 380, onClose = onClose) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(s.name, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            // whenPrefix and window are joined with no separator of their own.
            Text(h.whenPrefix + h.window, color = Brand.yellow, fontSize = 16.sp)
            Spacer(Modifier.height(10.dp))
            Text(h.offer, color = Color.White, fontSize = 16.sp)
            Spacer(Modifier.height(16.dp))
            PanelButton("OK", onClick = onClose)
        }
    }
}

/** The tiles under [cam], dragged to pan and wheeled to zoom, with [spots] on top. */
@Composable
private fun MapView(cam: MapCamera, spots: List<HeatSpot>, modifier: Modifier, onSpot: (HeatSpot) -> Unit) {
    // tile is a tile's side in px, and n is the number of tiles per side at zoom z.
    val density = LocalDensity.current.density
    val z = cam.zoom.value
    val n = 1 shl z
    val tile = TILE_DP * density
    val world = worldPx(z, density)
    val size = cam.viewSize.value
    // The view's top-left corner in world px.
    val left = cam.cx.value * world - size.width / 2.0
    val top = cam.cy.value * world - size.height / 2.0
    // Traced at zoom 2, density 1, an 800×600 view and the centre at (0.5, 0.5): world 1024, left
    // 112, top 212, so xs = 0..3 and ys = 0..3. Columns are not clamped because x repeats. Rows
    // are clamped to 0..n−1 because the map does not repeat north to south.
    val xs = floor(left / tile).toInt()..floor((left + size.width) / tile).toInt()
    val ys = floor(top / tile).toInt().coerceAtLeast(0)..floor((top + size.height) / tile).toInt().coerceAtMost(n - 1)
    // Runs after each applied composition and asks Tiles for every visible tile. floorMod wraps
    // columns, so column −1 at n = 4 asks for column 3.
    SideEffect { for (x in xs) for (y in ys) Tiles.request(z, Math.floorMod(x, n), y) }
    /** A place's position in the view, taking the copy of the world nearest the centre. */
    fun at(lat: Double, lon: Double): Offset {
        // dx − round(dx) is the shortest east–west offset, in [−0.5, 0.5]. For example, dx = 0.9
        // becomes −0.1, so a spot across the wrap line is drawn on the near side.
        val dx = mercX(lon) - cam.cx.value
        return Offset(((dx - Math.round(dx)) * world + size.width / 2.0).toFloat(), (mercY(lat) * world - top).toFloat())
    }
    // The measured size goes into viewSize, which the tile range and zoomBy's anchor maths both
    // read.
    Box(
        modifier.clipToBounds().onSizeChanged { cam.viewSize.value = it }
            .pointerInput(Unit, ScrollZoomHandler(cam.zoom, cam.viewSize, cam.cx, cam.cy, cam.stamp))
            .pointerInput(Unit) {
                // pointerInput(Unit) keeps this handler across recompositions, so it reads the
                // zoom from state on every event. Dividing the drag in px by the world width turns
                // it into unit-square movement. Subtracting it makes the map follow the pointer.
                detectDragGestures { change, drag ->
                    change.consume()
                    val w = worldPx(cam.zoom.value, density)
                    cam.cx.value = wrapX(cam.cx.value - drag.x / w)
                    cam.cy.value = (cam.cy.value - drag.y / w).coerceIn(0.0, 1.0)
                    cam.hasCamera.value = true
                    cam.stamp.longValue++
                }
            },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            for (x in xs) for (y in ys) {
                // Tiles not yet in Tiles.images are skipped, leaving the placeholder background
                // showing.
                val img = Tiles.images["$z/${Math.floorMod(x, n)}/$y"] ?: continue
                // The extra pixel on each side covers seams left by rounding neighbouring tile
                // positions.
                drawImage(
                    img,
                    dstOffset = IntOffset((x * tile - left).roundToInt(), (y * tile - top).roundToInt()),
                    dstSize = IntSize(tile.roundToInt() + 1, tile.roundToInt() + 1),
                )
            }
            for (s in spots) {
                val c = at(s.lat, s.lon)
                // The radius runs from 28 dp at intensity 0 to 88 dp at intensity 1, so 0.5 gives
                // 58 dp. The colour moves from yellow to red, and the gradient fades to
                // transparent at the edge.
                val r = (28 + 60 * s.intensity).dp.toPx()
                val color = lerp(Brand.yellow, Color.Red, s.intensity.toFloat())
                drawCircle(Brush.radialGradient(listOf(color.copy(alpha = 0.85f), color.copy(alpha = 0.35f), color.copy(alpha = 0f)), c, r), r, c)
            }
        }
        // Labels are composables drawn over the canvas, one per spot, at the same point the glow
        // uses.
        for (s in spots) {
            val c = at(s.lat, s.lon)
            // The layout step places the label with its centre on the spot. For example, a 60×40
            // label is placed at (−30, −20).
            Column(
                Modifier.offset { IntOffset(c.x.roundToInt(), c.y.roundToInt()) }
                    .layout { measurable, constraints -> measurable.measure(constraints).let { placeable -> layout(placeable.width, placeable.height) { placeable.place(-placeable.width / 2, -placeable.height / 2) } } }
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(10.dp))
                    .plainClickable(enabled = s.happyHour != null) { onSpot(s) }
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("${s.peers}", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(s.name, color = Color.White, fontSize = 11.sp, maxLines = 1)
                if (s.happyHour != null) Text("Happy hour", color = Brand.yellow, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Text(
            "© OpenStreetMap contributors", color = Color.Black.copy(alpha = 0.7f), fontSize = 10.sp,
            modifier = Modifier.align(Alignment.BottomEnd).background(Color.White.copy(alpha = 0.6f)).padding(horizontal = 4.dp),
        )
    }
}

/** The location sheet (`/myloc`): send a place picked on the map, or this device's place, once or live. */
@Composable
fun LocationShareDialog(recipient: String, onClose: () -> Unit) {
    // The dialog builds its own camera from the saved text, so the pin starts where the heat map
    // was last saved.
    val cam = remember { MapCamera(Identity.heatMapCamera()) }
    val scope = rememberCoroutineScope()
    fun sent(text: String) { UiState.showToast(text); onClose() }
    ModalPanel("Share location", width = 560, onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Drag the map to put the pin on the place to send.", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
            Box(Modifier.fillMaxWidth().height(300.dp).background(Brand.surfacePlaceholder, RoundedCornerShape(14.dp))) {
                MapView(cam, emptyList(), Modifier.fillMaxSize()) {}
                Icon(Icons.Filled.Place, "Pin", Modifier.align(Alignment.Center).offset(y = (-16).dp).size(32.dp), tint = Brand.orange)
            }
            PanelButton("Send this place") {
                // The place under the pin is sent only while UiState.live holds, but the toast and
                // close happen either way.
                if (UiState.live) ChatManager.sendLocation(recipient, cam.lat(), cam.lon())
                sent("Location sent")
            }
            PanelButton("Send my current location", fill = Color.White.copy(alpha = 0.12f), textColor = Color.White) {
                // The lookup runs in the dialog's scope. Only a found location sends and closes
                // the dialog. Denied gets its own message, every other result shares one, and the
                // dialog stays open after a failure.
                scope.launch {
                    when (val r = DesktopLocation.current()) {
                        is DesktopLocation.Result.Found -> {
                            if (UiState.live) ChatManager.sendLocation(recipient, r.latitude, r.longitude)
                            sent("Location sent")
                        }
                        DesktopLocation.Result.Denied -> UiState.showToast("Location access is turned off")
                        else -> UiState.showToast("Your location could not be found")
                    }
                }
            }
            Text("Share my location live for", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each button starts live sharing for its duration in minutes (15, 60 or 480),
                // under the same live check as above, then closes the dialog.
                for ((label, minutes) in listOf("15 minutes" to 15, "1 hour" to 60, "8 hours" to 480)) {
                    Box(Modifier.weight(1f)) {
                        PanelButton(label, fill = Color.White.copy(alpha = 0.12f), textColor = Color.White) {
                            if (UiState.live) ChatManager.shareLiveLocation(recipient, minutes)
                            sent("Sharing your location for $label")
                        }
                    }
                }
            }
        }
    }
}
