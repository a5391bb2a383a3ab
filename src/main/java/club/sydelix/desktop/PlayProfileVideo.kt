package club.sydelix.desktop

import androidx.compose.runtime.MutableState

/** Plays the profile video shown at gallery position [index]; a profile photo, when present, takes the first slot. */
internal suspend fun playProfileVideo(peerId: String, index: Int, imageState: MutableState<String?>) {
    // Index 2 plays video 1 when a photo is present, and video 2 without one.
    val base = if (imageState.value != null) 1 else 0
    ProfileVideo.play(peerId, index - base)
}

/**
 * Returns whatever ProfileVideo.play returns for me and index i.
 */
internal suspend fun playProfileVideo(me: String, i: Int) = ProfileVideo.play(me, i)
