package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale

import club.sydelix.shared.Log

import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink

import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.delay

/**
 * Renders a [VideoTrack] into a Compose Image.
 *
 * Registers a sink on the track, converts incoming frames into a
 * `BufferedImage` on the thread that delivers them, and snapshots the
 * most recent frame onto a Compose `ImageBitmap` at a fixed UI tempo.
 * When [mirror] is set, the image is flipped horizontally.
 */
@Composable
fun VideoView(
    track: VideoTrack,
    mirror: Boolean = false,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    var bitmap by remember(track) { mutableStateOf<ImageBitmap?>(null) }
    // Conversion happens on the thread that delivers frames to the sink
    // (see addSink below). The UI repaint loop just reads the latest
    // pre-converted image reference, so a slow conversion doesn't hold up
    // repaints — the previous frame stays visible until the next lands.
    val pending = remember(track) { AtomicReference<BufferedImage?>(null) }
    val pendingVersion = remember(track) { AtomicInteger(0) }

    DisposableEffect(track) {
        val converter = FrameConverter()
        val sink = VideoTrackSink { frame ->
            runCatching { converter.toImage(frame) }
                .onSuccess {
                    // Set the image before bumping the version. The poll reads the version first,
                    // so any image it then finds is at least that new. In the reverse order it
                    // could record a new version while still holding the old image, and skip the
                    // new one.
                    pending.set(it)
                    pendingVersion.incrementAndGet()
                }
                .onFailure { Log.w("VideoView", "frame conversion failed: ${it.message}") }
            // The frame is ours to release; i420ToRgb (rotated frames) releases its own.
            if (frame.rotation == 0) frame.release()
        }
        track.addSink(sink)
        onDispose {
            runCatching { track.removeSink(sink) }
        }
    }

    // UI rasterizer: toComposeImageBitmap on the latest pending frame,
    // polled roughly every 16 ms so high-FPS sources don't flood the
    // Compose main thread. Skips frames that haven't been updated since
    // the last paint.
    LaunchedEffect(track) {
        // Starts at -1 so the first poll always checks. Version 0 has no image yet, so nothing is
        // painted until a frame lands.
        var lastVersion = -1
        // Stops only when the effect is cancelled, because delay is a cancellation point.
        while (true) {
            val v = pendingVersion.get()
            if (v != lastVersion) {
                pending.get()?.let {
                    bitmap = it.toComposeImageBitmap()
                    lastVersion = v
                }
            }
            // Caps repaints near 60 per second. Faster sources just overwrite pending, so only the
            // newest frame is shown.
            delay(16L)
        }
    }

    // Stays black until the first frame is converted.
    Box(modifier.background(Color.Black)) {
        bitmap?.let { img ->
            Image(
                bitmap = img,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().scale(if (mirror) -1f else 1f, 1f),
                contentScale = contentScale,
                filterQuality = FilterQuality.High,
            )
        }
    }
}
