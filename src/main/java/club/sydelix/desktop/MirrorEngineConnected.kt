/*
 * Collects connectedIds into ConnectedCollector, suspending until the flow ends or the coroutine
 * is cancelled.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

/** Mirrors [GroupCallManager.connectedIds] into UiState. */
internal suspend fun mirrorEngineConnected() {
    GroupCallManager.connectedIds.collect(ConnectedCollector)
}
