/*
 * Suspends collecting CallManager.remoteCameraOn, forwarding each value to RemoteCameraOnCollector
 * for UiState.
 */
package club.sydelix.desktop

suspend fun collectRemoteCameraOn() { club.sydelix.shared.CallManager.remoteCameraOn.collect(RemoteCameraOnCollector) }
