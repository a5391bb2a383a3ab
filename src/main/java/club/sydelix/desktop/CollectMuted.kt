/*
 * Suspends collecting CallManager.muted, handing each value to CallMutedCollector in emission
 * order.
 */
package club.sydelix.desktop

suspend fun collectMuted() { club.sydelix.shared.CallManager.muted.collect(CallMutedCollector) }
