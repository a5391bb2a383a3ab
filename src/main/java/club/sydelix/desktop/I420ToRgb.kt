/*
 * Turns one I420 video frame into an upright RGB BufferedImage. It reads the frame's planes
 * through toI420, converts each pixel with integer YUV-to-RGB math, and writes it straight into
 * the image's int raster at its rotated position.
 */
package club.sydelix.desktop

import dev.onvoid.webrtc.media.video.VideoFrame
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt

/**
 * Converts a WebRTC VideoFrame (I420 buffer) to a BufferedImage. Uses BT.601
 * integer coefficients. Honours frame.rotation so the image is upright.
 */
fun i420ToRgb(frame: VideoFrame): BufferedImage {
    val i420 = frame.buffer.toI420()
    try {
        val w = i420.width
        val h = i420.height
        val y = i420.dataY
        val u = i420.dataU
        val v = i420.dataV
        val sy = i420.strideY
        val su = i420.strideU
        val sv = i420.strideV
        val rot = frame.rotation
        // For 90 or 270 degrees, width and height swap.
        val (ow, oh) = when (rot) {
            90, 270 -> h to w
            else -> w to h
        }
        val img = BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB)
        val px = (img.raster.dataBuffer as DataBufferInt).data
        for (row in 0 until h) {
            val yRow = row * sy
            // The U and V planes are half size in both axes, so each chroma sample covers a 2x2
            // block of luma.
            val uvRow = row shr 1
            for (col in 0 until w) {
                val yy = (y[yRow + col].toInt() and 0xFF) - 16
                val uu = (u[uvRow * su + (col shr 1)].toInt() and 0xFF) - 128
                val vv = (v[uvRow * sv + (col shr 1)].toInt() and 0xFF) - 128
                // The coefficients are scaled by 256, and +128 rounds before the shift; for
                // example Y=235, U=V=128 gives (65262+128)>>8 = 255, which is white.
                val c = 298 * yy
                val r = ((c + 409 * vv + 128) shr 8).coerceIn(0, 255)
                val g = ((c - 100 * uu - 208 * vv + 128) shr 8).coerceIn(0, 255)
                val b = ((c + 516 * uu + 128) shr 8).coerceIn(0, 255)
                // With 90 degrees and h=2, source (col 0, row 0) lands at x=1, y=0, the top-right
                // corner.
                val (ox, oy) = when (rot) {
                    90 -> (h - 1 - row) to col
                    180 -> (w - 1 - col) to (h - 1 - row)
                    270 -> row to (w - 1 - col)
                    else -> col to row
                }
                px[oy * ow + ox] = (r shl 16) or (g shl 8) or b
            }
        }
        return img
    } finally {
        // Runs even if the conversion throws, so the buffer from toI420 is always released.
        i420.release()
    }
}
