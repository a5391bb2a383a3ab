package club.sydelix.desktop

import androidx.compose.runtime.snapshots.SnapshotStateList
import club.sydelix.shared.PeersApi

/**
 * Upload a prepared profile video: `replacing` replaces the video at slot `i`;
 * otherwise it's a new video appended after the current `items`.
 * Via [PeersApi.addProfileVideo].
 */
internal suspend fun uploadProfileVideo(
    me: String,
    prepared: ProfileVideo.Prepared,
    replacing: Boolean,
    i: Int,
    items: SnapshotStateList<AboutItem>,
): Result<Unit> {
    // A replacement keeps slot i. A new video goes at items.size, just past the last item, so 3
    // items give position 3.
    val position = if (replacing) i else items.size
    return PeersApi.addProfileVideo(
        me,
        prepared.videoBase64,
        prepared.coverBase64,
        position,
        replacing,
    )
}
