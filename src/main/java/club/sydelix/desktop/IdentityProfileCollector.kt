/*
 * Each emission increments UiState.profileVersion, a counter DefaultChangedCollector also bumps.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object IdentityProfileCollector : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    UiState.profileVersion++
  }
}
