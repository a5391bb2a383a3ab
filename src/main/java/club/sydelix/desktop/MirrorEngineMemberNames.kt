/*
 * Collects memberNames into MemberNamesCollector, suspending until the flow ends or the coroutine
 * is cancelled.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

/** Mirrors [GroupCallManager.memberNames] into UiState. */
internal suspend fun mirrorEngineMemberNames() {
    GroupCallManager.memberNames.collect(MemberNamesCollector)
}
