package club.sydelix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * [DisposableEffectResult] прибирання для DisposableEffect голосового запису: коли
 * екран знімається з композиції, а запис ще триває — зупиняємо [VoiceRecorder].
 */
internal class VoiceRecordingDisposer(
    private val recorder: VoiceRecorder,
    private val state: MutableState<String>,
) : DisposableEffectResult {

    override fun dispose() {
        // Only the exact "recording" state stops the recorder, so leaving the screen after
        // recording has ended leaves it untouched.
        if (state.value == "recording") recorder.stop()
    }
}
