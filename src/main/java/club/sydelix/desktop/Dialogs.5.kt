package club.sydelix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

/** Voice-message dialog. */
@Composable
private fun VoiceDialog(onClose: () -> Unit) {
    val recorder = remember { VoiceRecorder() }
    var state by remember { mutableStateOf("starting") }
    var seconds by remember { mutableStateOf(0.0) }
    var result by remember { mutableStateOf<VoiceRecording?>(null) }

    LaunchedEffect(Unit) {
        state = if (recorder.start()) "recording" else "failed"
        // Polls the elapsed time every 200 ms. The loop ends once Stop sets the state to "idle" or
        // the effect is cancelled when the dialog leaves.
        while (state == "recording") {
            seconds = recorder.seconds
            delay(200)
        }
    }
    // Always release the native recording, however the dialog closes.
    DisposableEffect(Unit) {
        onDispose {
            // Stop only while still recording, because the Stop button has already stopped it
            // otherwise.
            if (state == "recording") recorder.stop()
            recorder.discard()
        }
    }

    ModalPanel(title = "Voice message", widthDp = 380, onClose = onClose) {
        // Local copy so the else branch can use the recording as non-null.
        val r = result
        when {
            state == "starting" -> StatusLine("Starting microphone…")
            state == "failed" -> {
                StatusLine(
                    "Couldn't access the microphone — allow it in system settings, or FFmpeg " +
                        "is missing (brew install ffmpeg).",
                )
                DialogButton("Close", onClose)
            }
            state == "recording" -> {
                StatusLine("● ${formatVoiceDuration(seconds)}")
                DialogButton("Stop") {
                    // stop() may yield null, which shows the "failed to finish" line.
                    result = recorder.stop()
                    state = "idle"
                }
            }
            r == null -> StatusLine("Recording failed to finish")
            else -> {
                // Stopped: review, trim, then send or discard.
                VoiceTrimReview(
                    recording = r,
                    waveform = recorder.levels,
                    onSend = { a, b ->
                        val out = if (a > 0.01 || b < r.durationSeconds - 0.01) {
                            // Trim only when a bound moved more than 0.01 s. For example, a = 0
                            // and b = durationSeconds sends r untouched.
                            recorder.trim(a, b)
                        } else {
                            r
                        }
                        onClose()
                        out
                    },
                    onDiscard = {
                        recorder.discard()
                        onClose()
                    },
                )
            }
        }
    }
}

/** Create-group dialog — name + member picker. */
@Composable
private fun CreateGroupDialog(onClose: () -> Unit) {
    FriendPickPanel(
        title = "Create New Group",
        extra = "Add group name",
        needName = true,
        onClose = onClose,
        onConfirm = { sel, name -> },
    )
}
