/*
 * Fetches the profiles of a group chat's members; load throws if the chat has no groupId.
 */
package club.sydelix.desktop

import club.sydelix.shared.PeersApi

class GroupMembersLoader(private val myId: String, private val chat: ChatTarget) {

    suspend fun load(): Result<List<PeersApi.PeerProfile>> =
        PeersApi.getGroupMembers(myId, chat.groupId!!)
}
