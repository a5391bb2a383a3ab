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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var challengeId by remember { mutableStateOf<String?>(null) }
    var tiles by remember { mutableStateOf<List<String>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    suspend fun loadChallenge() {
        PeersApi.humanChallenge().onSuccess { (id, t) ->
            challengeId = id
            tiles = t
        }.onFailure { error = "Human check unavailable: ${it.message}" }
    }
    LaunchedEffect(Unit) { loadChallenge() }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .plainClickable { onClose() },
        contentAlignment = Alignment.Center
    ) {
        // The empty click handler on the panel consumes clicks so they never reach the backdrop,
        // which would otherwise close the dialog.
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
                // The hint sits behind the text field in the same box and disappears with the
                // first character.
                if (name.isEmpty()) Text("Name", color = Color.White.copy(alpha = 0.4f), fontSize = 15.sp)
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
            if (tiles.isEmpty()) {
                // Once an error is shown, the placeholder stays blank so only the error line
                // explains the missing tiles.
                Text(if (error == null) "Loading…" else "", color = Color.White.copy(alpha = 0.5f), fontSize = 13.sp)
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().height(if (tiles.isEmpty()) 0.dp else 300.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                itemsIndexed(tiles) { index, pngB64 ->
                    Box(
                        Modifier.background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                            .plainClickable {
                                // Ignores further tile clicks while a request is in flight, so one
                                // challenge is answered at most once.
                                if (busy) return@plainClickable
                                // Read once into a local so the null check and the request use the
                                // same challenge id.
                                val id = challengeId
                                if (id == null) { error = "Still loading tiles, try again."; return@plainClickable }
                                busy = true
                                error = null
                                // On success the new session is adopted before the dialog closes;
                                // on failure the old challenge is dropped, because a fresh one is
                                // fetched for the retry.
                                scope.launch {
                                    // The answer is the clicked tile's position in the list as
                                    // received, 0 to 8 for nine tiles. The name is sent as typed,
                                    // even if empty.
                                    PeersApi.createTestIdentity(name, id, index)
                                        .onSuccess { Session.adopt(it.session); onClose() }
                                        .onFailure {
                                            busy = false
                                            error = it.message
                                            // Fetch a new challenge for the retry.
                                            challengeId = null
                                            tiles = emptyList()
                                            // If this reload also fails, its message replaces the
                                            // error from the rejected answer.
                                            loadChallenge()
                                        }
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        PngImage(pngB64, Modifier.padding(8.dp).fillMaxWidth())
                    }
                }
            }

            error?.let { Text(it, color = Brand.orange, fontSize = 13.sp) }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                Text(
                    if (busy) "Creating…" else "Cancel",
                    modifier = Modifier.plainClickable(enabled = !busy) { onClose() },
                    color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp
                )
            }
            Spacer(Modifier.height(2.dp))
        }
    }
}
