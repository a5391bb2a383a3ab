/*
 * Routes CallManager.outgoing into OutgoingCallCollector, suspending for as long as collection
 * runs.
 */
package club.sydelix.desktop

import club.sydelix.shared.CallManager

internal suspend fun outgoingCallLoop() {
    CallManager.outgoing.collect(OutgoingCallCollector)
}
