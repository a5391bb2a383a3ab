/*
 * Copies each emitted mute flag straight into UiState.callMuted, replacing the previous value.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object CallMutedCollector : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    UiState.callMuted = value
  }
}
