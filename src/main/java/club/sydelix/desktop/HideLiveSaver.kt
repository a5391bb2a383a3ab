package club.sydelix.desktop

import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi

/** Saves the hide-live setting, showing a toast if it fails. */
suspend fun saveHideLive(value: Boolean) {
    // Failure is only shown as a toast and is not rethrown.
    PeersApi.updateHideLive(Identity.peerId(), value).onFailure {
        UiState.showToast("Couldn't save the setting")
    }
}
