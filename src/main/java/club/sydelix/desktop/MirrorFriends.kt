package club.sydelix.desktop

import club.sydelix.shared.ChatManager
import club.sydelix.shared.FriendManager
import kotlinx.coroutines.flow.combine

/** Combine the friend list, online set and unread counts into the view list. */
internal suspend fun mirrorFriends() {
    // Emits again whenever any of the three flows changes; friends absent from the unread map show
    // 0.
    combine(FriendManager.friends, FriendManager.onlineIds, ChatManager.unread) { friendList, onlineSet, unreadCounts ->
        friendList.map { f ->
            FriendItem(f.uuid, f.name, f.aboutMe, f.imageBase64, f.uuid in onlineSet, unreadCounts[f.uuid] ?: 0,
                systemName = f.systemName, systemId = f.systemId)
        }
    }.collect(FriendListCollector)
}
