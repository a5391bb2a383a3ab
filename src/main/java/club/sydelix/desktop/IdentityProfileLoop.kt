/*
 * Routes identityProfileChanged into IdentityProfileCollector, suspending for as long as
 * collection runs.
 */
package club.sydelix.desktop

import club.sydelix.shared.PeersClubSystems

internal suspend fun identityProfileLoop() {
    PeersClubSystems.identityProfileChanged.collect(IdentityProfileCollector)
}
