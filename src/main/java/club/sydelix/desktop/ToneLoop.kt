package club.sydelix.desktop

import club.sydelix.shared.CallSounds
import club.sydelix.shared.Log
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlin.math.PI
import kotlin.math.sin

/**
 * Synthesized call tones into the default audio output: two superimposed sines
 * (440 Hz and 480 Hz) with short fades, repeated every cycle. shared only
 * exposes ring/ringback commands, desktop builds the sound.
 */
internal class ToneLoop(
    private val toneSec: Double,
    private val cycleSec: Double,
    private val amp: Double,
) {
    /**
     * Volatile so the playback thread sees stop() clearing it.
     */
    @Volatile private var running = false
    private var thread: Thread? = null
    /** Bumped by each start(), so a thread left over from before a quick stop()/start() ends. */
    @Volatile private var generation = 0

    @Synchronized fun start() {
        if (running) return
        running = true
        val gen = ++generation
        thread = Thread({
            val rate = 22050
            val fmt = AudioFormat(rate.toFloat(), 16, 1, true, false)
            val line = runCatching {
                AudioSystem.getSourceDataLine(fmt).apply { open(fmt); start() }
            }.onFailure { Log.w("Tones", "cannot open the audio output for the tone: ${it.message}") }
                .getOrNull() ?: return@Thread
            Log.i("Tones", "tone started on ${line.lineInfo}")

            // One full cycle: the tone at the start, silence for the rest.
            val cycle = ByteArray((rate * cycleSec).toInt() * 2)
            val toneFrames = (rate * toneSec).toInt()
            val fadeSec = 0.04
            for (i in 0 until toneFrames) {
                val t = i / rate.toDouble()
                // Two sines sum to ±2 × amp, so with 0.6 or 0.9 peaks reach 1.2 or 1.8 and are
                // clipped below.
                val v = (sin(2 * PI * 440.0 * t) + sin(2 * PI * 480.0 * t)) * amp
                // Fade in and out at the tone's edges.
                val env = when {
                    // 0.04 s is 882 frames at 22050 Hz.
                    t < fadeSec -> t / fadeSec
                    t > toneSec - fadeSec -> ((toneSec - t) / fadeSec).coerceAtLeast(0.0)
                    else -> 1.0
                }
                val s = (v * env).coerceIn(-1.0, 1.0)
                val i16 = (s * 32767).toInt()
                // Little-endian (bigEndian false): low byte first. The 0xFF mask keeps
                // two's-complement bits for negative samples.
                cycle[i * 2] = (i16 and 0xFF).toByte()
                cycle[i * 2 + 1] = ((i16 shr 8) and 0xFF).toByte()
            }

            try {
                while (running && gen == generation) {
                    var off = 0
                    // running is rechecked between 4096-byte writes, so stop() need not wait for
                    // the cycle to finish.
                    while (running && gen == generation && off < cycle.size) {
                        val n = minOf(4096, cycle.size - off)
                        line.write(cycle, off, n)
                        off += n
                    }
                }
            } finally {
                // The line is released on the playback thread once the loop ends; stop() only
                // clears the flag.
                runCatching { line.stop(); line.flush(); line.close() }
            }
        }, "peers-tone").apply { isDaemon = true; start() }
    }

    @Synchronized fun stop() {
        running = false
        thread = null
    }

    companion object {
        // Caller's ringback: 1.2 s tone in a 3.4 s cycle.
        private val ringback = ToneLoop(1.2, 3.4, 0.6)
        // Incoming ring: 2 s tone in a 6 s cycle.
        private val ring = ToneLoop(2.0, 6.0, 0.9)

        /** Diagnostic: 2 s ring into the output, then stop on its own. */
        fun test() {
            ring.start()
            Thread({ Thread.sleep(2000); ring.stop() }, "peers-tone-test")
                .apply { isDaemon = true; start() }
        }

        /**
         * Each tone has one shared instance, and start() does nothing while it is already running.
         */
        fun install() {
            CallSounds.ringback = { on -> if (on) ringback.start() else ringback.stop() }
            CallSounds.ring = { on -> if (on) ring.start() else ring.stop() }
        }
    }
}
