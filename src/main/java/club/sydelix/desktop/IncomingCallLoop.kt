/*
 * Routes CallManager.incoming into IncomingCallCollector, suspending for as long as collection
 * runs.
 */
package club.sydelix.desktop

import club.sydelix.shared.CallManager

internal suspend fun incomingCallLoop() {
    CallManager.incoming.collect(IncomingCallCollector)
}
