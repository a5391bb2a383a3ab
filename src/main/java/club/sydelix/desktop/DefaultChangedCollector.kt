/*
 * Each emission increments UiState.profileVersion, a counter IdentityProfileCollector also bumps.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object DefaultChangedCollector : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    UiState.profileVersion++
  }
}
