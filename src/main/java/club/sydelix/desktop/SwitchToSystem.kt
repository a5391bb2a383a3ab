/*
 * Sets the target as default through the passed-in store, then clears the switching marker after
 * about 650 ms.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableState

import club.sydelix.shared.PeersClubSystem
import club.sydelix.shared.PeersClubSystems

import kotlinx.coroutines.delay

internal suspend fun switchToSystem(
    systemsStore: PeersClubSystems,
    target: PeersClubSystem,
    localSwitching: MutableState<String?>,
) {
    delay(50)
    systemsStore.setDefault(target.id)
    delay(600)
    localSwitching.value = null
}
