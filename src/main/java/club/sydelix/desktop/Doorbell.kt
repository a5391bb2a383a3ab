/*
 * Loops a bundled doorbell sound while the shared chat-ring callback reports on, and stops and
 * releases it when it reports off; install must run first.
 */
package club.sydelix.desktop

import club.sydelix.shared.Sounds
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip

/**
 * Дзвінок у чат: програємо бандлений /doorbell.wav циклічно, поки [Sounds] тримає
 * chatRing увімкненим. Реєструємося через [Sounds.setChatRing].
 */
object Doorbell {
    private var clip: Clip? = null

    fun install() {
        Sounds.setChatRing { on -> if (on) start() else stop() }
    }

    @Synchronized
    private fun start() {
        // Repeat starts while ringing keep the single clip.
        if (clip != null) return
        // Audio failures leave clip null, so a later start retries.
        clip = runCatching {
            val url = Doorbell::class.java.getResource("/doorbell.wav") ?: return
            AudioSystem.getClip().apply {
                open(AudioSystem.getAudioInputStream(url))
                loop(Clip.LOOP_CONTINUOUSLY)
            }
        }.getOrNull()
    }

    @Synchronized
    private fun stop() {
        clip?.let { runCatching { it.stop(); it.close() } }
        clip = null
    }
}
