/*
 * Mirrors each incoming-call emission into UiState.incomingCall as a CallItem copying peer fields;
 * a null peer clears it.
 */
package club.sydelix.desktop

import club.sydelix.shared.CallPeer

import kotlinx.coroutines.flow.FlowCollector

internal object IncomingCallCollector : FlowCollector<CallPeer?> {
  override suspend fun emit(value: CallPeer?) {
    UiState.incomingCall = value?.let {
        CallItem(it.peerId, it.name, it.video, it.connected)
      }
  }
}
