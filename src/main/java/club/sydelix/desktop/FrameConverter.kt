package club.sydelix.desktop

import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoFrame

import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Перетворює [VideoFrame] (I420) у [BufferedImage] (TYPE_INT_ARGB).
 *
 * Конвертація YUV->RGB робиться на нативному боці ([VideoBufferConverter.convertFromI420]);
 * ми лише пакуємо готові [FourCC.ARGB]-пікселі у BufferedImage. Байтовий scratch-масив
 * реюзається між кадрами, поки розмір кадру не змінюється.
 */
internal class FrameConverter {

    /**
     * One buffer per instance, reused across frames.
     */
    private var scratch = ByteArray(0)

    fun toImage(f: VideoFrame): BufferedImage {
        // Обернені кадри конвертуємо власним шляхом (i420ToRgb).
        if (f.rotation != 0) return i420ToRgb(f)
        val buf = f.buffer
        val w = buf.width
        val h = buf.height
        val bytes = w * h * 4
        // Reallocated only when the frame size changes: 640x480 needs 640*480*4 = 1,228,800 bytes.
        if (scratch.size != bytes) scratch = ByteArray(bytes)
        VideoBufferConverter.convertFromI420(buf, scratch, FourCC.ARGB)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        // The image's own backing array of w*h ints, filled directly and not copied afterwards.
        val data = (img.raster.dataBuffer as DataBufferInt).data
        // little-endian IntBuffer: байти B,G,R,A -> int 0xAARRGGBB, саме формат TYPE_INT_ARGB.
        ByteBuffer.wrap(scratch).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(data)
        return img
    }
}
