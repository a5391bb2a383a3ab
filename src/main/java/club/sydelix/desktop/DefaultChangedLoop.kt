/*
 * Routes PeersClubSystems.defaultChanged into DefaultChangedCollector, suspending for as long as
 * collection runs.
 */
package club.sydelix.desktop

import club.sydelix.shared.PeersClubSystems

internal suspend fun defaultChangedLoop() {
    PeersClubSystems.defaultChanged.collect(DefaultChangedCollector)
}
