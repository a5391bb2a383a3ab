/*
 * Draws one 96dp square tile of the human-check grid for the string at a given index, decoding it
 * as a base64 image. Each tile gets a CreateIdentityClick that is wired to the same shared state
 * holders. That click stays enabled only while no request is running and the name is not blank.
 */
package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class IndexedItemContent(
    private val items: List<String>,
    private val scope: CoroutineScope,
    private val onClose: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val name: MutableState<String>,
    private val challengeId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val tiles: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyGridItemScope,
        index: Int,
    ) {
        // An index outside items throws here, so the grid's item count must match this list.
        val item = items[index]
        val img = rememberBase64Image(item)
        // The click object is kept across recompositions for the same scope, index and close
        // callback. It reads name and the other holders only when it is invoked, so new typed text
        // still reaches the request.
        val onClick =
            remember(scope, index, onClose) {
                CreateIdentityClick(scope, challengeId, busy, error, index, name, onClose, tiles)
            }
        Box(
            modifier =
                Modifier
                    .size(96.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(1f, 1f, 1f, 0.08f))
                    .plainClickable(
                        enabled = !busy.value && name.value.isNotBlank(),
                        onClick = onClick,
                    ),
            contentAlignment = Alignment.Center,
        ) {
            // When decoding gives no bitmap, the tile stays as an empty, still clickable box.
            if (img != null) {
                Image(bitmap = img, contentDescription = null, modifier = Modifier.fillMaxSize())
            }
        }
    }
}
