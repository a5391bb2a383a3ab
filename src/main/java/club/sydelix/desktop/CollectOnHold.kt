/*
 * Suspends collecting CallManager.onHold so OnHoldCollector can mirror each value into UiState.
 */
package club.sydelix.desktop

suspend fun collectOnHold() { club.sydelix.shared.CallManager.onHold.collect(OnHoldCollector) }
