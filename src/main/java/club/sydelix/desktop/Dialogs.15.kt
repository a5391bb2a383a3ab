package club.sydelix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.ChatManager
import club.sydelix.shared.GroupManager

/** Opens the Chat of a newly created group. */
@Suppress("LocalVariableName")

fun startGroupChatFor(groupName: String, gid: Int) {
    val cm = ChatManager
    cm.startGroupChat(gid, groupName)
}

/** Creates a group of the selected Friends, with the name cut to 40 characters,
 *  and opens its Chat once the group id is known. */
@Suppress("LocalVariableName")

fun createGroup(sel: List<String>, name: String) {
    val groupName = name.take(40)
    // The group and its Chat both use the cut name.
    GroupManager.create(groupName, sel) { gid ->
        startGroupChatFor(groupName, gid)
    }
}

@Suppress("LocalVariableName")
@Composable
fun friendPickPanelContent(
    includeGroups: Boolean,
    candidates: List<PickTarget>,
    inputPlaceholder: String?,
    inputRequired: Boolean,
    onSend: (List<String>, String) -> Unit,
    onClose: () -> Unit,
    search: MutableState<String>,
    selected: MutableState<Set<String>>,
    input: MutableState<String>,
) {
    var searchText = friendPickSearchText(search)
    SearchField(
        searchText,
        { v -> setFriendPickSearch(search, v) },
        if (includeGroups) "Search Friends and Groups by name" else "Search Friends by name",
        Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(10.dp))
    // An empty search means there is nothing to pick at all, not that the filter matched nothing.
    if (candidates.isEmpty()) {
        Text(
            text = if (searchText.isEmpty()) "No Friends to add yet" else "No matches",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 13.sp,
        )
    }
    // Capped at 320dp, so longer lists scroll inside the grid.
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(
            candidates,
            key = { it.id },
        ) {
            friendPickItem(it, selected)
        }
    }
    Spacer(Modifier.height(14.dp))
    if (inputPlaceholder != null) {
        PanelField(
            friendPickInputText(input),
            { v -> setFriendPickInput(input, v) },
            inputPlaceholder,
        )
        Spacer(Modifier.height(12.dp))
    }
    // The count appears only when something is selected, e.g. three picks give "Send (3)".
    var sendLabel = if (friendPickSelected(selected).isEmpty()) "Send" else "Send (${friendPickSelected(selected).size})"
    // At least one target must be selected. When inputRequired is set, the message must also hold
    // non-whitespace text.
    var canSend =
        friendPickSelected(
            selected,
        ).isNotEmpty() && (!inputRequired || friendPickInputText(
            input,
        ).isNotBlank())
    PanelButton(sendLabel, canSend) {
        // The selection is passed as a list and the message trimmed of surrounding whitespace. The
        // panel closes only after onSend returns.
        onSend(friendPickSelected(selected).toList(), friendPickInputText(input).trim())
        onClose()
    }
}

/** Stores the edited confirm-send message. */
@Suppress("LocalVariableName")

fun confirmMessageChange(message: MutableState<String>, it: String) {
    setConfirmMessage(message, it)
}
