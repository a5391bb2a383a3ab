// Stands in for the sound card (microphone and speakers) on machines that have none: a javax.sound
// mixer, registered through META-INF/services/javax.sound.sampled.spi.MixerProvider, offering a
// microphone (TargetDataLine) that hears a steady 440 Hz tone and outputs (SourceDataLine, Clip)
// that take what is played at the pace a sound card would. 16-bit signed PCM, any rate and channels.
// Real devices, where there are any, come first: AudioSystem asks the JDK's own providers before it.
package club.sydelix.stubs

import java.io.ByteArrayOutputStream
import java.util.Collections
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.Control
import javax.sound.sampled.DataLine
import javax.sound.sampled.Line
import javax.sound.sampled.LineListener
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine
import javax.sound.sampled.spi.MixerProvider
import kotlin.math.PI
import kotlin.math.sin

class SoundDevices : MixerProvider() {
    override fun getMixerInfo(): Array<Mixer.Info> = arrayOf(SoundMixer.info)
    override fun getMixer(info: Mixer.Info?): Mixer =
        if (info == null || info == SoundMixer.info) SoundMixer else throw IllegalArgumentException("no mixer $info")
}

private val NOT_SPECIFIED = AudioSystem.NOT_SPECIFIED
private val pcm16 = arrayOf(false, true).map { AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NOT_SPECIFIED.toFloat(), 16, NOT_SPECIFIED, NOT_SPECIFIED, NOT_SPECIFIED.toFloat(), it) }.toTypedArray()

/** The one stand-in mixer: any number of lines, each opened on its own. */
object SoundMixer : Mixer {
    val info = object : Mixer.Info("Stand-in sound device", "club.sydelix.stubs", "microphone tone, outputs that play into nothing", "1") {}
    private val sources = arrayOf<Line.Info>(DataLine.Info(SourceDataLine::class.java, pcm16, NOT_SPECIFIED, NOT_SPECIFIED), DataLine.Info(Clip::class.java, pcm16, NOT_SPECIFIED, NOT_SPECIFIED))
    private val targets = arrayOf<Line.Info>(DataLine.Info(TargetDataLine::class.java, pcm16, NOT_SPECIFIED, NOT_SPECIFIED))
    /** The lines now open. */
    internal val lines: MutableSet<Line> = Collections.synchronizedSet(LinkedHashSet())

    override fun getMixerInfo() = info
    override fun getSourceLineInfo() = sources.clone()
    override fun getTargetLineInfo() = targets.clone()
    override fun getSourceLineInfo(info: Line.Info) = sources.filter { info.matches(it) }.toTypedArray()
    override fun getTargetLineInfo(info: Line.Info) = targets.filter { info.matches(it) }.toTypedArray()
    override fun isLineSupported(info: Line.Info) = (sources + targets).any { info.matches(it) }
    override fun getLine(info: Line.Info): Line {
        require(isLineSupported(info)) { "not supported: $info" }
        val c = info.lineClass
        val line = when {
            c.isAssignableFrom(SourceDataLine::class.java) -> Output(sources[0] as DataLine.Info)
            c.isAssignableFrom(Clip::class.java) -> StandInClip(sources[1] as DataLine.Info)
            else -> Microphone(targets[0] as DataLine.Info)
        }
        // As with a sound card, a format asked for in full becomes the line's own for open().
        (info as? DataLine.Info)?.formats?.firstOrNull { it.sampleRate > 0 && it.channels > 0 }?.let { line.fmt = it }
        return line
    }
    override fun getMaxLines(info: Line.Info) = if (isLineSupported(info)) NOT_SPECIFIED else 0
    override fun getSourceLines() = synchronized(lines) { lines.filter { it !is TargetDataLine }.toTypedArray() }
    override fun getTargetLines() = synchronized(lines) { lines.filterIsInstance<TargetDataLine>().toTypedArray<Line>() }
    override fun synchronize(lines: Array<out Line>?, maintainSync: Boolean): Unit = throw IllegalArgumentException("no synchronization")
    override fun unsynchronize(lines: Array<out Line>?): Unit = throw IllegalArgumentException("no synchronization")
    override fun isSynchronizationSupported(lines: Array<out Line>?, maintainSync: Boolean) = false
    override fun getLineInfo() = Line.Info(Mixer::class.java)
    override fun open() {}
    override fun close() {}
    override fun isOpen() = true
    override fun getControls() = arrayOf<Control>()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("no controls")
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
}

/** What every stand-in line shares: a clock counting frames in real time while the line runs. */
abstract class StandInLine(private val info: DataLine.Info) : DataLine {
    internal var fmt = AudioFormat(44_100f, 16, 1, true, false)
    protected var bufferFrames = 0
    @Volatile protected var opened = false
    @Volatile protected var running = false
    private var base = 0L
    private var since = 0L

    /** Frames that passed while the line ran. */
    @Synchronized protected fun clock(): Long =
        base + if (running) ((System.nanoTime() - since) * fmt.sampleRate.toDouble() / 1e9).toLong() else 0L

    /** Sets the clock back to [frames] from now (an output that ran dry waits for more). */
    @Synchronized protected fun resetClock(frames: Long) { base = frames; since = System.nanoTime() }

    protected fun openLine(format: AudioFormat, bufferBytes: Int) {
        require(format.encoding == AudioFormat.Encoding.PCM_SIGNED && format.sampleSizeInBits == 16 && format.sampleRate > 0 && format.channels > 0) {
            "not supported: $format"
        }
        if (opened) return
        fmt = format
        bufferFrames = if (bufferBytes > 0) bufferBytes / format.frameSize else (format.sampleRate / 2).toInt()
        resetClock(0)
        opened = true
        SoundMixer.lines += this
    }

    /** Waits a little for the clock to move on. */
    protected fun pause() = Thread.sleep(5)

    override fun open() = openLine(fmt, 0)
    override fun close() { stop(); opened = false; SoundMixer.lines -= this }
    override fun isOpen() = opened
    @Synchronized override fun start() { if (!running) { since = System.nanoTime(); running = true } }
    @Synchronized override fun stop() { if (running) { base = clock(); running = false } }
    override fun isRunning() = running
    override fun isActive() = running
    override fun getFormat() = fmt
    override fun getBufferSize() = bufferFrames * fmt.frameSize
    override fun getFramePosition() = getLongFramePosition().toInt()
    override fun getMicrosecondPosition() = getLongFramePosition() * 1_000_000L / fmt.sampleRate.toLong()
    override fun getLevel() = NOT_SPECIFIED.toFloat()
    override fun getLineInfo() = info
    override fun getControls() = arrayOf<Control>()
    override fun isControlSupported(control: Control.Type?) = false
    override fun getControl(control: Control.Type?): Control = throw IllegalArgumentException("no controls")
    override fun addLineListener(listener: LineListener?) {}
    override fun removeLineListener(listener: LineListener?) {}
    override fun toString() = "${info.lineClass.simpleName} of the stand-in sound device ($fmt)"
}

/** The microphone: it hears a steady 440 Hz tone; read blocks until that much sound has come in. */
class Microphone(info: DataLine.Info) : StandInLine(info), TargetDataLine {
    private var taken = 0L

    override fun open(format: AudioFormat, bufferSize: Int) = openLine(format, bufferSize)
    override fun open(format: AudioFormat) = openLine(format, 0)
    /** Frames heard but not read yet; what the buffer cannot hold is lost, as on a card. */
    private fun waiting(): Long {
        val heard = clock()
        if (heard - taken > bufferFrames) taken = heard - bufferFrames
        return heard - taken
    }
    override fun available() = (waiting() * fmt.frameSize).toInt()
    override fun drain() {}
    override fun flush() { taken = clock() }
    override fun close() { super.close(); taken = 0 }
    override fun getLongFramePosition() = clock()

    /** Blocks until [len] bytes have come in, or the line stops or closes. */
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val size = fmt.frameSize
        val want = len / size
        var got = 0
        while (got < want) {
            val n = minOf((want - got).toLong(), waiting()).toInt()
            for (i in got until got + n) {
                val v = (sin(2 * PI * 440.0 * (taken + i - got) / fmt.sampleRate) * 0.3 * 32767).toInt()
                for (ch in 0 until fmt.channels) {
                    val at = off + i * size + ch * 2
                    b[at + (if (fmt.isBigEndian) 1 else 0)] = (v and 0xFF).toByte()
                    b[at + (if (fmt.isBigEndian) 0 else 1)] = ((v shr 8) and 0xFF).toByte()
                }
            }
            taken += n
            got += n
            if (got < want) if (opened && running) pause() else break
        }
        return got * size
    }
}

/** A speaker output: write takes the sound and blocks while the buffer is full. */
class Output(info: DataLine.Info) : StandInLine(info), SourceDataLine {
    private var written = 0L

    override fun open(format: AudioFormat, bufferSize: Int) = openLine(format, bufferSize)
    override fun open(format: AudioFormat) = openLine(format, 0)
    /** Frames played so far: never more than were written. */
    @Synchronized private fun played(): Long {
        if (clock() > written) resetClock(written)
        return minOf(clock(), written)
    }
    override fun available() = ((bufferFrames - (written - played())) * fmt.frameSize).toInt()
    override fun drain() { while (opened && running && played() < written) pause() }
    @Synchronized override fun flush() { written = played() }
    override fun close() { super.close(); written = 0 }
    override fun getLongFramePosition() = played()

    override fun write(b: ByteArray, off: Int, len: Int): Int {
        var left = len / fmt.frameSize
        while (left > 0 && opened) {
            val n = minOf(left.toLong(), bufferFrames - (written - played())).toInt()
            if (n > 0) synchronized(this) { written += n; left -= n } else pause()
        }
        return len - left * fmt.frameSize - len % fmt.frameSize
    }
}

/** A clip: holds the whole sound and plays it, once, [loop]ed or until stopped, in real time. */
class StandInClip(info: DataLine.Info) : StandInLine(info), Clip {
    private var frames = 0
    private var from = 0
    private var loops = 0
    private var loopStart = 0
    private var loopEnd = -1

    override fun open(format: AudioFormat, data: ByteArray, offset: Int, bufferSize: Int) {
        openLine(format, bufferSize)
        frames = bufferSize / format.frameSize
        from = 0
        loopStart = 0
        loopEnd = frames - 1
    }
    override fun open(stream: AudioInputStream) {
        val bytes = ByteArrayOutputStream().also { stream.copyTo(it) }.toByteArray()
        open(stream.format, bytes, 0, bytes.size)
    }

    /** Where the clip is now: loops wind back to [loopStart]; at the end it stops. */
    @Synchronized private fun position(): Long {
        var p = from + clock()
        val len = loopEnd + 1 - loopStart
        if (loops != 0 && from <= loopEnd && p > loopEnd && len > 0) {
            val begun = (p - loopEnd - 1) / len + 1
            p = if (loops == Clip.LOOP_CONTINUOUSLY || begun <= loops) loopStart + (p - loopEnd - 1) % len else p - loops.toLong() * len
        }
        if (p >= frames) { running = false; from = frames; resetClock(0); return frames.toLong() }
        return p
    }
    override fun isRunning() = running && position() < frames
    override fun isActive() = isRunning()
    override fun getLongFramePosition() = position()
    override fun getFrameLength() = frames
    override fun getMicrosecondLength() = frames * 1_000_000L / fmt.sampleRate.toLong()
    @Synchronized override fun setFramePosition(frames: Int) { from = frames; resetClock(0) }
    override fun setMicrosecondPosition(microseconds: Long) = setFramePosition((microseconds * fmt.sampleRate / 1_000_000).toInt())
    @Synchronized override fun setLoopPoints(start: Int, end: Int) {
        require(start in 0 until frames && end < frames && (end == -1 || end >= start)) { "bad loop points $start..$end" }
        loopStart = start
        loopEnd = if (end == -1) frames - 1 else end
    }
    @Synchronized override fun start() { loop(0) }
    @Synchronized override fun stop() { if (running) { from = position().toInt(); super.stop(); resetClock(0) } }
    @Synchronized override fun loop(count: Int) {
        if (running) return
        loops = count
        resetClock(0)
        super.start()
    }
    override fun available() = 0
    override fun drain() { while (opened && isRunning()) pause() }
    override fun flush() {}
}
