/*
 * Mirrors each active-call emission into UiState.activeCall as a CallItem copying peer fields; a
 * null peer clears it.
 */
package club.sydelix.desktop

import club.sydelix.shared.CallPeer

import kotlinx.coroutines.flow.FlowCollector

internal object ActiveCallCollector : FlowCollector<CallPeer?> {
  override suspend fun emit(value: CallPeer?) {
    UiState.activeCall = value?.let {
        CallItem(it.peerId, it.name, it.video, it.connected)
      }
  }
}
