/*
 * Collects memberImages into MemberImagesCollector, suspending until the flow ends or the
 * coroutine is cancelled.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

/** Mirrors [GroupCallManager.memberImages] into UiState. */
internal suspend fun mirrorEngineMemberImages() {
    GroupCallManager.memberImages.collect(MemberImagesCollector)
}
