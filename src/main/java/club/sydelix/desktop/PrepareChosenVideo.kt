package club.sydelix.desktop

import java.io.File

/**
 * Prepare the chosen video file for upload via [ProfileVideo.prepare].
 */
private fun prepareChosenVideo(f: File): Pair<ProfileVideo.Prepared, String> =
    ProfileVideo.prepare(f)
