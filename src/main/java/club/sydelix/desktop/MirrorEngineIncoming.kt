/*
 * Collects incoming into IncomingGroupCollector, suspending until the flow ends or the coroutine
 * is cancelled.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

/** Mirrors [GroupCallManager.incoming] into UiState. */
internal suspend fun mirrorEngineIncoming() {
    GroupCallManager.incoming.collect(IncomingGroupCollector)
}
