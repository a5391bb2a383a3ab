/*
 * Groups ready-made composable lambdas for a profile editor: text labels and icons for taking a
 * photo, choosing a photo and choosing a video, a busy spinner, an add-image glyph and a
 * placeholder for a reserved image slot. Each is stored as a `val`, so every read returns the same
 * lambda instance. Callers can pass these directly wherever a `@Composable () -> Unit` slot is
 * expected.
 */
package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ProfileEditorParts {
    internal val takePhotoText: @Composable () -> Unit = @Composable {
        Text("Take a photo")
    }

    internal val takePhotoIcon: @Composable () -> Unit = @Composable {
        // A null content description means accessibility services get no label from this icon
        // itself.
        Icon(Icons.Filled.PhotoCamera, contentDescription = null)
    }

    internal val choosePhotoText: @Composable () -> Unit = @Composable {
        Text("Choose a photo\u2026")
    }

    internal val choosePhotoIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Add, contentDescription = null)
    }

    internal val chooseVideoText: @Composable () -> Unit = @Composable {
        // The 10 s limit is only stated in the label; nothing here checks a video's length.
        Text("Choose a video\u2026 (max 10 s)")
    }

    internal val chooseVideoIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.PlayCircle, contentDescription = null)
    }

    internal val busySpinner: @Composable () -> Unit = @Composable {
        // A 28 dp white spinner, so it shows up against dark backgrounds.
        CircularProgressIndicator(Modifier.size(28.dp), Color.White)
    }

    internal val addImageGlyph: @Composable () -> Unit = @Composable {
        // The Box sizes itself to the 34 dp camera icon. The badge is aligned bottom-end at x
        // 18–34 dp, then offset 6 dp right and 4 dp down, so it overhangs the box edge. The offset
        // does not change the layout size.
        Box(contentAlignment = Alignment.TopStart) {
            Icon(
                imageVector = Icons.Filled.PhotoCamera,
                contentDescription = "Add",
                modifier = Modifier.size(34.dp),
                tint = Brand.yellow,
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .offset(x = 6.dp, y = 4.dp)
                    .size(16.dp)
                    .background(Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The 12 dp plus sits centered in the 16 dp white circle, leaving a 2 dp margin on
                // each side.
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Color.Black,
                )
            }
        }
    }

    internal val reservedSlotText: @Composable () -> Unit = @Composable {
        // White at 30% alpha keeps the placeholder faint. The 8 dp padding keeps the centered text
        // off the slot's edges.
        Text(
            text = "Reserved for an image about you",
            modifier = Modifier.padding(8.dp),
            color = Color.White.copy(alpha = 0.3f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}
