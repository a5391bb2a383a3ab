package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import club.sydelix.shared.PeersApi

import kotlinx.coroutines.launch

/** Backend-captcha-gated test identity: name + click-the-pear tiles → a throw-away peer. */
@Composable
fun TestIdentityDialog(onClose: () -> Unit) {
    // Coroutine scope tied to the dialog's composition, handed to the per-tile cell content so its
    // work is cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Each piece of state is held as a MutableState object so the same instance can be passed to
    // loadChallenge and the tile content, while the delegated locals below read and write that
    // same object.
    val nameState = remember { mutableStateOf("") }
    var name by nameState
    val challengeIdState = remember { mutableStateOf<String?>(null) }
    val tilesState = remember { mutableStateOf<List<String>>(emptyList()) }
    val tiles by tilesState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    // Keyed on Unit, so the challenge is fetched once when the dialog first composes, and the
    // fetch is cancelled if the dialog is removed before it finishes.
    LaunchedEffect(Unit) { loadChallenge(challengeIdState, tilesState, errorState) }

    // Full-screen dimmed scrim: a click anywhere outside the panel closes the dialog.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .plainClickable { onClose() },
        contentAlignment = Alignment.Center
    ) {
        // The panel's empty click handler takes clicks inside the panel, so they do not reach the
        // scrim and close the dialog.
        Column(
            Modifier.width(440.dp)
                .wrapContentHeight()
                .background(Brand.surfacePanel, RoundedCornerShape(22.dp))
                .plainClickable {}
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Temporary test identity", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "Creates a throw-away peer on the backend (development only). Delete it again from Settings.",
                color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp
            )

            // Name field.
            Box(
                Modifier.fillMaxWidth()
                    .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                // Placeholder drawn beneath the text field in the same Box, shown only while the
                // name is empty.
                if (name.isEmpty()) Text("Name", color = Brand.textFaint, fontSize = 15.sp)
                BasicTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(Brand.yellow)
                )
            }

            Text("Proof you're human: click the pear", color = Brand.yellow, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Tiles stay empty until a challenge loads, so this line covers both the pending and
            // the failed states.
            if (tiles.isEmpty()) {
                // On failure the line is left blank, because the error message is shown further
                // down instead.
                Text(if (error == null) "Loading…" else "", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
            }
            // The grid has zero height while there are no tiles, so no empty space is reserved,
            // and it grows to a fixed 300 dp once they arrive.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().height(if (tiles.isEmpty()) 0.dp else 300.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The grid position is the answer, so the tiles keep the server's order.
                val cell = IndexedItemContent(tiles, scope, onClose, busyState, nameState, challengeIdState, errorState, tilesState)
                // One item per tile: each index i is rendered by the cell lambda with the grid's
                // item scope, and that index is the tile's position in server order.
                items(tiles.size, contentType = IndexedItemContentType(tiles)) { i -> cell(this, i) }
            }

            // Shown whenever errorState holds text, whether set by loadChallenge or by the tile
            // content, which receives the same state.
            error?.let { Text(it, color = Brand.orange, fontSize = 13.sp) }

            // The row holds only the Cancel action, aligned to the right edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // While busy, the label reads "Creating…" and clicks are disabled, so the dialog
                // cannot be closed mid-request from here.
                Text(
                    if (busy) "Creating…" else "Cancel",
                    modifier = Modifier.plainClickable(enabled = !busy) { onClose() },
                    color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp
                )
            }
            // A small trailing gap below the action row, in addition to the column's 14 dp
            // spacing.
            Spacer(Modifier.height(2.dp))
        }
    }
}

/** Fetches a fresh human-check challenge into the dialog's state; a failure sets the error line. */
internal suspend fun loadChallenge(challengeIdState: MutableState<String?>, tilesState: MutableState<List<String>>, errorState: MutableState<String?>) {
    // These locals delegate to the caller's state objects, so assigning them updates the dialog
    // directly.
    var challengeId by challengeIdState
    var tiles by tilesState
    var error by errorState
    // On success the result is destructured into the challenge id and the tile list, and both are
    // stored. On failure only the error is set, so tiles stay empty and the grid stays hidden.
    PeersApi.humanChallenge().onSuccess { (id, t) ->
        challengeId = id
        tiles = t
    }.onFailure { error = "Human check unavailable: ${it.message}" }
}
