package club.sydelix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.util.Base64
import org.jetbrains.skia.Image

/**
 * Decode a base64 image into a Compose [ImageBitmap] (memoized per input), or
 * null when the input is null/empty or it can't be decoded.
 */
@Composable
fun rememberBase64Image(b64: String?): ImageBitmap? = remember(b64) {
    if (b64.isNullOrEmpty()) {
        null
    } else {
        // Malformed base64 or undecodable image bytes throw, and runCatching turns either failure
        // into null.
        runCatching { Image.makeFromEncoded(Base64.getDecoder().decode(b64)).toComposeImageBitmap() }
            .getOrNull()
    }
}
