/*
 * Suspends collecting CallManager.minimized so each value reaches UiState through
 * MinimizedCollector.
 */
package club.sydelix.desktop

suspend fun collectMinimized() { club.sydelix.shared.CallManager.minimized.collect(MinimizedCollector) }
