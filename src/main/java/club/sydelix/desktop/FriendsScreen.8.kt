package club.sydelix.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

// Video call button in a group row.
@Composable
private fun GroupVideoButton(g: GroupItem) {
    // Keyed on g, so a new group item rebuilds the handler with its id and name.
    RoundIconButton(
        Icons.Filled.Videocam,
        Brand.Green,
        onClick = remember(g) { { UiState.startGroupCall(g.id, g.name, true) } }
    )
}

// Voice call button in a group row.
@Composable
private fun GroupVoiceButton(g: GroupItem) {
    RoundIconButton(
        Icons.Filled.Call,
        Brand.Green,
        onClick = remember(g) { { UiState.startGroupCall(g.id, g.name, false) } }
    )
}

// Video call disc on a peer card; calls the group when the card stands for one.
@Composable
private fun PeerVideoDisc(tint: Color, button: Int, peerId: String, group: Boolean, name: String, groupId: Int) {
    // The click handler is remembered with every captured value as a key, so it keeps one identity
    // across recompositions; dropping a key would leave it calling the old peer or group.
    CardDisc(
        Icons.Filled.Videocam,
        tint,
        button,
        onClick = remember(group, peerId, name, groupId) {
            {
                // A group card dials groupId and ignores peerId; the final true requests video.
                if (!group) {
                    UiState.startCall(peerId, name, true)
                } else {
                    UiState.startGroupCall(groupId, name, true)
                }
            }
        }
    )
}

// Voice call disc on a peer card; calls the group when the card stands for one.
@Composable
private fun PeerVoiceDisc(tint: Color, button: Int, peerId: String, group: Boolean, name: String, groupId: Int) {
    CardDisc(
        Icons.Filled.Call,
        tint,
        button,
        onClick = remember(group, peerId, name, groupId) {
            {
                if (!group) {
                    UiState.startCall(peerId, name, false)
                } else {
                    UiState.startGroupCall(groupId, name, false)
                }
            }
        }
    )
}
