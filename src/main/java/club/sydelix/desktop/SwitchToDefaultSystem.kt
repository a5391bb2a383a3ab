/*
 * Sets the target as default through the shared store, then clears the switching marker and calls
 * onDismiss.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableState

import club.sydelix.shared.PeersClubSystem
import club.sydelix.shared.PeersClubSystems

import kotlinx.coroutines.delay

internal suspend fun switchToDefaultSystem(
    target: PeersClubSystem,
    onDismiss: () -> Unit,
    localSwitching: MutableState<String?>,
) {
    delay(50)
    PeersClubSystems.setDefault(target.id)
    // The marker stays set for at least 650 ms in total, plus however long setDefault takes.
    delay(600)
    localSwitching.value = null
    onDismiss()
}
