/*
 * Saves the open-to-new flag's current value for this system in the shared systems store, reading
 * the state once.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableState

import club.sydelix.shared.PeersClubSystem
import club.sydelix.shared.PeersClubSystems

internal suspend fun persistOpenToNew(system: PeersClubSystem, openToNew: MutableState<Boolean>) {
    PeersClubSystems.setOpenToNew(system, openToNew.value)
}
