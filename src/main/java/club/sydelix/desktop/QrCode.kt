/*
 * Encodes the text with ZXing into a square bit matrix of the requested size, then paints each set
 * bit black and each clear bit white into an RGB image converted for Compose.
 */
package club.sydelix.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import java.awt.image.BufferedImage

/**
 * Render [text] as a QR-code [ImageBitmap] (black on white).
 */
fun qrBitmap(text: String, size: Int = 220): ImageBitmap {
    // A margin of 1 keeps a one-module quiet zone, and level M trades some capacity for error
    // recovery.
    val matrix = QRCodeWriter().encode(
        text,
        BarcodeFormat.QR_CODE,
        size,
        size,
        mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
    )
    val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until size) for (x in 0 until size) {
        // The matrix is indexed as [x, y], column first, matching the argument order of setRGB.
        img.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
    }
    return img.toComposeImageBitmap()
}
