package club.sydelix.desktop

import java.io.File

/**
 * Prepare the chosen video file for upload via [ProfileVideo.prepare].
 */
internal fun prepareChosenVideo(f: File): Pair<ProfileVideo.Prepared?, String?> =
    ProfileVideo.prepare(f)
