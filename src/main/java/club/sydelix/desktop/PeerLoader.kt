/*
 * Fetches one peer profile using the chat's key and the caller's own id.
 */
package club.sydelix.desktop

import club.sydelix.shared.PeersApi

class PeerLoader(private val chat: ChatTarget, private val myId: String) {

    suspend fun load(): Result<PeersApi.PeerProfile> = PeersApi.getPeer(chat.key, myId)
}
