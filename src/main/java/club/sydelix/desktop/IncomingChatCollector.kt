/*
 * Turns each incoming chat into an IncomingRequest keeping only peerId and name; a null chat
 * clears UiState.incoming.
 */
package club.sydelix.desktop

import club.sydelix.shared.IncomingChat

import kotlinx.coroutines.flow.FlowCollector

internal object IncomingChatCollector : FlowCollector<IncomingChat?> {
  override suspend fun emit(value: IncomingChat?) {
    UiState.incoming = value?.let {
        IncomingRequest(it.peerId, it.name)
      }
  }
}
