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
class FriendsItemContent(
    private val items: List<Entry>,
    private val leaveCandidate: MutableState<Entry?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        // idx must be a valid index into items, or this throws IndexOutOfBoundsException.
        val e = items[idx]
        // Collected per cell, so any change to the muted set recomposes every visible cell.
        val mutedKeys by ContactMute.muted.collectAsState()
        // Friends are matched in the mute set by id, groups by key rather than id. Callbacks are
        // remembered per entry, so a new one is built only when e changes.
        when (e) {
            is Entry.Friend -> PeerCard(
                title = e.f.name,
                preview = e.f.aboutMe,
                cardColor = Brand.friendCard,
                onCardColor = Brand.yellowContrast,
                unread = e.f.unread,
                online = e.f.online,
                imageBase64 = e.f.imageBase64,
                pubKeyHex = e.f.id,
                onClick = remember(e) { friendCallback1(e) },
                onStartCall = remember(e) { friendCallback2(e) },
                isMuted = e.f.id in mutedKeys,
                onMuteToggle = remember(e) { friendCallback3(e) },
                onDelete = remember(e) { friendCallback4(e) },
            )
            is Entry.Group -> PeerCard(
                title = e.g.name,
                preview = "",
                cardColor = Brand.groupCard,
                onCardColor = Brand.green,
                unread = e.g.unread,
                online = false,
                isGroup = true,
                imageBase64 = e.g.imageBase64,
                gkHex = e.g.id,
                isAdmin = e.g.isAdmin,
                onClick = remember(e) { groupCallback1(e) },
                isMuted = e.g.key in mutedKeys,
                onMuteToggle = remember(e) { groupCallback2(e) },
                onLeave = remember(e) { groupCallback3(e, leaveCandidate) },
                onDelete = remember(e) { groupCallback4(e) },
            )
        }
    }
}
