/*
 * Routes CallManager.active into ActiveCallCollector, suspending for as long as collection runs.
 */
package club.sydelix.desktop

import club.sydelix.shared.CallManager

internal suspend fun activeCallLoop() {
    CallManager.active.collect(ActiveCallCollector)
}
