/*
 * Reports a peer as coming from the local identity's peer id, and shows the failure message as a
 * toast.
 */
package club.sydelix.desktop

import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi

suspend fun reportPeer(peerId: String, reason: String) {
    PeersApi.reportPeer(Identity.peerId(), peerId, reason).onFailure {
        UiState.showToast("Could not send the report: ${it.message}")
    }
}
