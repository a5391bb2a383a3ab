/*
 * Mirrors remote mute state into UiState: a Boolean for one-to-one calls, a set of strings for
 * group calls.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

suspend fun collectRemoteMuted() { club.sydelix.shared.CallManager.remoteMuted.collect(RemoteMutedCollector) }

internal suspend fun collectGroupRemoteMuted() {
    GroupCallManager.remoteMuted.collect(GroupRemoteMutedCollector)
}
