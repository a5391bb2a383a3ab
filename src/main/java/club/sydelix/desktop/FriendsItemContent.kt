/*
 * Builds one lazy-grid cell from an entry list, showing either a friend card or a group card and
 * wiring its actions. The invoke operator looks up the entry by index, reads the current muted set
 * and fills a PeerCard. Each action object is remembered per entry, so recomposition reuses it
 * until the entry changes. Leave requests receive the shared leaveCandidate state rather than
 * acting on the group here.
 */
package club.sydelix.desktop

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import club.sydelix.shared.ContactMute

// Content of one cell of the friends grid: a friend card or a group card,
// with its mute state taken from ContactMute.
internal class FriendsItemContent(
    private val items: List<Entry>,
    private val leaveCandidate: MutableState<GroupItem?>,
) {
    /**
     * As an operator, an instance is called directly as content(scope, idx).
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        // idx must lie within items, or the list lookup throws.
        val e = items[idx]
        // Collecting as state recomposes the cell whenever the muted set changes; friends match by
        // id, groups by key.
        val mutedKeys by ContactMute.muted.collectAsState()
        // Group cards pass an empty about text and online as false, so only friend cards show
        // presence.
        when (e) {
            is Entry.Friend -> PeerCard(
                name = e.f.name,
                about = e.f.aboutMe,
                canvas = Brand.friendCard,
                tint = Brand.yellowContrast,
                unread = e.f.unread,
                online = e.f.online,
                image = e.f.imageBase64,
                peerId = e.f.id,
                onChat = remember(e) { OpenFriendChat(e) },
                onPhoto = remember(e) { OpenFriendProfile(e) },
                onName = remember(e) { FriendNameAction(e) },
                muted = e.f.id in mutedKeys,
                onUnmute = remember(e) { UnmuteFriend(e) },
            )
            is Entry.Group -> PeerCard(
                name = e.g.name,
                about = "",
                canvas = Brand.groupCard,
                tint = Brand.green,
                unread = e.g.unread,
                online = false,
                group = true,
                image = e.g.imageBase64,
                groupId = e.g.id,
                isAdmin = e.g.isAdmin,
                onChat = remember(e) { OpenGroupChat(e) },
                onPhoto = remember(e) { OpenGroupProfile(e) },
                muted = e.g.key in mutedKeys,
                onUnmute = remember(e) { UnmuteGroup(e) },
                onLeave = remember(e) { LeaveGroupRequest(e, leaveCandidate) },
            )
        }
    }
}
