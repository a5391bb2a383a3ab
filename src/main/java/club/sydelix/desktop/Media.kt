package club.sydelix.desktop

import java.awt.Color
import java.awt.FileDialog
import java.awt.Frame
import java.awt.RenderingHints
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/** Image conversion & compression, native file chooser and clipboard capture (incl. image/file paste). */
internal object Media {
    val imageExtensions = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic")
    val videoExtensions = setOf("mp4", "mov", "m4v", "avi", "mkv", "webm")

    /**
     * Downscales [src] to fit within [maxDimension] px (no upscaling) and encodes it as a
     * base64 JPEG at [quality].
     */
    fun toPeerJpegBase64(src: BufferedImage, maxDimension: Int = 512, quality: Float = 0.6f): String {
        // Fits the longer side to maxDimension and never upscales: 2048x1024 at 512 gives scale
        // 0.25 and 512x256, while 300x200 keeps scale 1.0.
        val scale = minOf(1.0, maxDimension.toDouble() / maxOf(src.width, src.height).toDouble())
        // The floor of 1 stops a very thin image from truncating to zero, which BufferedImage
        // rejects: 4000x2 at 512 gives a height of 0.256, which becomes 1.
        val w = maxOf(1, (src.width * scale).toInt())
        val h = maxOf(1, (src.height * scale).toInt())
        // JPEG has no alpha channel — composite transparency onto white.
        val rgb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = rgb.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(src, 0, 0, w, h, Color.WHITE, null)
        g.dispose()

        // Throws if no JPEG writer is registered, and nothing here catches it.
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val out = ByteArrayOutputStream()
        writer.output = ImageIO.createImageOutputStream(out)
        val param = writer.defaultWriteParam
        // Explicit mode must be set before the quality, or the setter throws
        // IllegalStateException.
        param.compressionMode = ImageWriteParam.MODE_EXPLICIT
        param.compressionQuality = quality
        writer.write(null, IIOImage(rgb, null, null), param)
        // Closing flushes what the stream still caches into out.
        (writer.output as javax.imageio.stream.ImageOutputStream).close()
        writer.dispose()
        return Base64.getEncoder().encodeToString(out.toByteArray())
    }

    /** Loads an image from a file, or null if unreadable. */
    fun readImage(file: File): BufferedImage? = runCatching { ImageIO.read(file) }.getOrNull()

    /** Returns the image currently on the system clipboard, or null if there isn't one. */
    fun clipboardImage(): BufferedImage? = runCatching {
        val cb = java.awt.Toolkit.getDefaultToolkit().systemClipboard
        // Because runCatching is inline, this return exits clipboardImage itself.
        if (!cb.isDataFlavorAvailable(DataFlavor.imageFlavor)) return null
        val img = cb.getData(DataFlavor.imageFlavor) as java.awt.Image
        // getWidth(null) returns -1 while the size is still unknown, which makes the constructor
        // throw; runCatching turns that into null. ARGB keeps any alpha for later compositing.
        val buffered = BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB)
        val g = buffered.createGraphics()
        g.drawImage(img, 0, 0, null)
        g.dispose()
        buffered
    }.getOrNull()

    /** Shows the OS file picker and returns the chosen files (empty if cancelled). */
    fun chooseFiles(title: String, multiple: Boolean = true): List<File> {
        val d = FileDialog(null as Frame?, title, FileDialog.LOAD)
        d.isMultipleMode = multiple
        // The dialog is modal, so this blocks until the user picks or cancels.
        d.isVisible = true
        return d.files?.toList() ?: emptyList()
    }

    /** Shows the OS save dialog pre-filled with [suggestedName]; returns the chosen file or null. */
    fun chooseSaveFile(title: String, suggestedName: String): File? {
        val d = FileDialog(null as Frame?, title, FileDialog.SAVE)
        d.file = suggestedName
        d.isVisible = true
        // Cancelling leaves directory or file null.
        val dir = d.directory ?: return null
        val name = d.file ?: return null
        return File(dir, name)
    }

    /** True if the clipboard currently holds text. */
    fun clipboardHasText(): Boolean = runCatching {
        java.awt.Toolkit.getDefaultToolkit().systemClipboard.isDataFlavorAvailable(DataFlavor.stringFlavor)
    }.getOrDefault(false)

    /**
     * True if the clipboard holds something we can send as a file/image — files, or an image
     * with no accompanying text.
     */
    fun clipboardHasMedia(): Boolean = runCatching {
        val cb = java.awt.Toolkit.getDefaultToolkit().systemClipboard
        cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) ||
            (cb.isDataFlavorAvailable(DataFlavor.imageFlavor) && !cb.isDataFlavorAvailable(DataFlavor.stringFlavor))
    }.getOrDefault(false)

    /** Regular files currently on the clipboard, or empty. */
    fun clipboardFiles(): List<File> = runCatching {
        val cb = java.awt.Toolkit.getDefaultToolkit().systemClipboard
        if (cb.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
            @Suppress("UNCHECKED_CAST")
            (cb.getData(DataFlavor.javaFileListFlavor) as List<*>).filterIsInstance<File>().filter { it.isFile }
        } else emptyList()
    }.getOrDefault(emptyList())

    /** Decodes a base64 image for display, or null if it can't be decoded. */
    fun decodeImage(base64: String): BufferedImage? = runCatching {
        // Invalid base64 throws and an unrecognised format makes read return null, so both end as
        // null.
        ImageIO.read(java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(base64)))
    }.getOrNull()

    /** Puts an image on the system clipboard so the user can paste it anywhere. */
    fun copyImageToClipboard(img: BufferedImage): Boolean = runCatching {
        val cb = java.awt.Toolkit.getDefaultToolkit().systemClipboard
        cb.setContents(object : java.awt.datatransfer.Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
            override fun getTransferData(flavor: DataFlavor): Any {
                if (flavor == DataFlavor.imageFlavor) return img
                throw java.awt.datatransfer.UnsupportedFlavorException(flavor)
            }
        }, null)
    }.isSuccess

    /**
     * Puts a file on the system clipboard so it can be pasted as an actual file — written to a
     * temp file first, since the file-list flavor needs a path on disk.
     */
    fun copyFileToClipboard(bytes: ByteArray, name: String): Boolean = runCatching {
        // A fresh UUID subdirectory keeps repeated copies with the same name from overwriting
        // files that an earlier clipboard entry still points to.
        val dir = java.io.File(System.getProperty("java.io.tmpdir"), "peersclub-copy/${java.util.UUID.randomUUID()}")
        dir.mkdirs()
        // deleteOnExit runs in reverse registration order, so the file goes first and the
        // directory is empty by the time it is deleted.
        dir.deleteOnExit()
        // Strip path separators so a crafted name can't escape the temp dir.
        val safe = name.replace(Regex("""[\\/:*?"<>|]"""), "_")
        val file = java.io.File(dir, safe)
        file.writeBytes(bytes)
        file.deleteOnExit()
        val cb = java.awt.Toolkit.getDefaultToolkit().systemClipboard
        cb.setContents(object : java.awt.datatransfer.Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor): Any {
                if (flavor == DataFlavor.javaFileListFlavor) return listOf(file)
                throw java.awt.datatransfer.UnsupportedFlavorException(flavor)
            }
        }, null)
    }.isSuccess

    /**
     * Matching ignores case, and a file with no extension never matches.
     */
    fun isImage(f: File) = f.extension.lowercase() in imageExtensions
    fun isVideo(f: File) = f.extension.lowercase() in videoExtensions
}
