/*
 * Sends the new image order to the server as comma-joined indices, showing a toast if saving
 * fails.
 */
package club.sydelix.desktop

import club.sydelix.shared.PeersApi

internal suspend fun saveImageOrder(me: String, perm: List<Int>) {
    // For example, perm [2, 0, 1] is sent as "2,0,1".
    PeersApi.updateImageOrder(me, perm.joinToString(","))
        .onFailure { UiState.showToast("Couldn't save the new order") }
}
