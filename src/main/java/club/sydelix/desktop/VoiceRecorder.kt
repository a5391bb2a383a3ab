package club.sydelix.desktop

import de.sciss.jump3r.lowlevel.LameEncoder
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

/**
 * Desktop voice recorder: captures mono 16 kHz PCM via javax.sound and encodes it to MP3
 * with Jump3r. [start] returns false when the microphone line cannot be obtained or opened;
 * [stop] returns the Base64 MP3 and its duration in seconds.
 */
internal class VoiceRecorder {
    /**
     * 16 kHz, 16-bit, mono, signed, little-endian gives 32,000 bytes per second, which the
     * duration maths and the 16,000-byte minimum depend on.
     */
    private val format = AudioFormat(16_000f, 16, 1, true, false)
    private var line: TargetDataLine? = null
    private var thread: Thread? = null
    private val pcm = ByteArrayOutputStream()

    @Volatile private var running = false

    /** Elapsed recorded duration in seconds (for a live timer). */
    val seconds: Double get() = pcm.size() / (16_000.0 * 2.0)

    fun start(): Boolean {
        val info = DataLine.Info(TargetDataLine::class.java, format)
        val mic = runCatching { AudioSystem.getLine(info) as TargetDataLine }.getOrElse { return false }
        runCatching {
            mic.open(format)
            mic.start()
        }.getOrElse { return false }
        line = mic
        // Each recording starts empty, so a second one holds none of the first.
        synchronized(pcm) { pcm.reset() }
        running = true
        thread =
            Thread {
                val buf = ByteArray(4096)
                while (running) {
                    val n = mic.read(buf, 0, buf.size)
                    // The lock stops stop() from copying a half-written chunk.
                    if (n > 0) synchronized(pcm) { pcm.write(buf, 0, n) }
                }
            }.apply {
                // A daemon thread, so an unfinished capture never keeps the JVM alive.
                isDaemon = true
                name = "peers-voice-recorder"
                start()
            }
        return true
    }

    /** Stops capture and returns (base64 MP3, seconds), or null if the recording is too short. */
    fun stop(): Pair<String, Double>? {
        running = false
        // The wait is capped at 500 ms, so the reader may still be running; pcm is therefore
        // copied under its lock.
        thread?.join(500)
        line?.let {
            runCatching {
                it.stop()
                it.close()
            }
        }
        val raw = synchronized(pcm) { pcm.toByteArray() }
        // 16,000 bytes is 0.5 s at 32,000 bytes per second.
        if (raw.size < 16_000) return null // < 0.5 s of PCM
        val encoder = de.sciss.jump3r.lowlevel.LameEncoder(format, 32, 3, 5, false)
        val out = ByteArrayOutputStream()
        val obuf = ByteArray(encoder.mP3BufferSize)
        val step = encoder.pcmBufferSize
        var off = 0
        // Encodes in chunks of at most pcmBufferSize bytes; the last chunk may be shorter.
        while (off < raw.size) {
            val len = minOf(step, raw.size - off)
            val n = encoder.encodeBuffer(raw, off, len, obuf)
            out.write(obuf, 0, n)
            off += len
        }
        // encodeFinish writes out frames the encoder still holds.
        out.write(obuf, 0, encoder.encodeFinish(obuf))
        encoder.close()
        return Base64.getEncoder().encodeToString(out.toByteArray()) to (raw.size / (16_000.0 * 2.0))
    }
}
