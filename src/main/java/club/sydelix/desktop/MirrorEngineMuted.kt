/*
 * Collects muted into GroupMutedCollector, suspending until the flow ends or the coroutine is
 * cancelled.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

/** Mirrors [GroupCallManager.muted] into UiState. */
internal suspend fun mirrorEngineMuted() {
    GroupCallManager.muted.collect(GroupMutedCollector)
}
