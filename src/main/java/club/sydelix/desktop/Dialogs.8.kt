package club.sydelix.desktop

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateLeft
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/** Full-screen image viewer; clicking the backdrop or the X closes it. */
@Composable
fun ImageViewerDialog(imageBase64: String, onClose: () -> Unit) {
    val img = rememberBase64Image(imageBase64)
    // Rotation in quarter turns, changed only by the rotate buttons.
    var quarterTurns by remember(imageBase64) { mutableStateOf(0) }
    // Animates over 200 ms toward quarterTurns * 90, so quarterTurns 3 targets 270f, and a wrap
    // between 0 and 3 animates across 270 degrees.
    val angle by animateFloatAsState(targetValue = quarterTurns * 90f, animationSpec = tween(200), label = "rotate")
    // Dimmed backdrop; clicking anywhere outside the button controls closes the viewer.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .plainClickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // When img is null, no image is drawn, but the backdrop and the buttons still show, so the
        // viewer can still be closed.
        if (img != null) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                // On odd quarter turns the image is laid out with swapped bounds so it still fits once rotated.
                val sideways = quarterTurns % 2 != 0
                // The swap follows quarterTurns, not the animated angle, so it applies as soon as
                // a button is clicked. With an 800x600 dp area, a sideways image gets a 600x800
                // box, which covers 800x600 once rotated.
                val boxWidth = if (sideways) maxHeight else maxWidth
                val boxHeight = if (sideways) maxWidth else maxHeight
                Image(
                    bitmap = img,
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.size(boxWidth, boxHeight).rotate(angle),
                )
            }
        }
        // Close button, top-left.
        val closeBg = Color.White.copy(alpha = 0.5f)
        // The buttons come after the image in this Box, so they are drawn on top of it.
        Box(
            modifier =
                Modifier
                    .align(Alignment.TopStart)
                    .padding(20.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(closeBg)
                    .plainClickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.Black, modifier = Modifier.size(18.dp))
        }
        // Rotate controls, bottom-right.
        Row(
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 20.dp, bottom = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each entry gives an icon, a step of -1 or +1 quarter turn, and the label used as its
            // content description.
            for ((icon, delta, label) in listOf(
                Triple(Icons.AutoMirrored.Filled.RotateLeft, -1, "Rotate left"),
                Triple(Icons.AutoMirrored.Filled.RotateRight, 1, "Rotate right"),
            )) {
                Box(
                    modifier =
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .border(0.5.dp, Color.White.copy(alpha = 0.25f), CircleShape)
                            .plainClickable {
                                // mod(4) keeps quarterTurns in 0..3 even for negative sums, so
                                // rotating left from 0 gives (-1).mod(4) = 3, where % would give
                                // -1.
                                quarterTurns = (quarterTurns + delta).mod(4)
                            },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        icon,
                        contentDescription = label,
                        tint = Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }
            }
        }
    }
}
