/*
 * Suspends collecting CallManager.remoteOnHold so RemoteOnHoldCollector copies each value into
 * UiState.
 */
package club.sydelix.desktop

suspend fun collectRemoteOnHold() { club.sydelix.shared.CallManager.remoteOnHold.collect(RemoteOnHoldCollector) }
