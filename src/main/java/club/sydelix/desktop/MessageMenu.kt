package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.border
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlin.math.roundToInt

/** Quick-pick reactions shown in the emoji rail. */
private val quickEmojis = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** Extra emojis revealed by the "+" button. */
private val moreEmojis = listOf(
    "😀", "😁", "😅", "🤣", "😊", "😍", "😘", "🥰",
    "😜", "🤔", "🤗", "🤩", "😎", "🥳", "😇", "🙃",
    "😉", "😌", "😴", "😭", "😡", "🤯", "😱", "🤪",
    "🙄", "😬", "🤝", "👏", "🙌", "👌", "✌️", "💪",
    "🔥", "✨", "🎉", "💯", "🍀", "🌟", "💛", "🧡",
)

/**
 * A per-message context menu. It has two parts:
 *
 *  - the quick-react emoji RAIL -- a rounded pill of emojis at the top (only when
 *    `onReact != null`; otherwise it is just the action list);
 *  - the LIST -- a card of the common actions ([actions]), each a tinted icon + label.
 *
 * Both parts are [Brand.surfacePanel] surfaces placed at [at] inside a full-window
 * `Popup`. Dismisses on a tap outside the menu or on selecting an item.
 */
@Composable
fun MessageMenuOverlay(
    at: Offset,
    alignEnd: Boolean,
    /** The user's current reaction on this message (shown as a highlighted cell). */
    current: String?,
    /** React with an emoji. `null` hides the emoji row entirely. */
    onReact: ((String) -> Unit)?,
    actions: List<MessageAction>,
    dim: Boolean = true,
    onDismiss: () -> Unit,
) {
    Popup(
        // Position is computed in the layout pass below, once both parts' real sizes are known.
        popupPositionProvider = remember {
            object : PopupPositionProvider {
                /**
                 * Returning zero pins the popup's top-left to the window's top-left, so the layout
                 * pass below can treat `at` directly as a position inside this full-window
                 * content.
                 */
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ) = IntOffset.Zero
            }
        },
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Kept inside the Popup content, so the expanded grid starts collapsed each time the menu
        // is shown.
        var more by remember { mutableStateOf(false) }
        // The scrim covers the whole window even when `dim` is false; it is then transparent but
        // still dismisses on an outside tap.
        Box(
            Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = if (dim) 0.45f else 0f))
                .plainClickable { onDismiss() },
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                    // Density-dependent margin kept between the menu and each window edge; at
                    // density 2 it is 16px.
                    val m = 8.dp.roundToPx()
                    // With alignEnd the menu's right edge sits at the pointer, otherwise its left edge.
                    val sx = if (alignEnd) at.x - placeable.width else at.x
                    val x = sx.roundToInt()
                        .coerceIn(m, (constraints.maxWidth - placeable.width - m).coerceAtLeast(m))
                    val y = at.y.roundToInt()
                        .coerceIn(m, (constraints.maxHeight - placeable.height - m).coerceAtLeast(m))
                    // Reporting the full constraint size and placing the content manually keeps
                    // the menu at (x, y) instead of letting the parent Box align it.
                    layout(constraints.maxWidth, constraints.maxHeight) { placeable.place(x, y) }
                },
                horizontalAlignment = if (alignEnd) Alignment.End else Alignment.Start,
            ) {
                // The floating emoji rail (only for a reactable message). The empty click handler
                // consumes the tap so it never falls through to the outside-dismiss scrim.
                if (onReact != null) {
                    Column(
                        Modifier.background(Brand.surfacePanel, RoundedCornerShape(24.dp))
                            .plainClickable {}
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            for (emoji in quickEmojis) EmojiCell(current, onReact, onDismiss, emoji)
                            // The "+" toggles a grid of more emojis underneath.
                            Box(
                                Modifier.padding(start = 4.dp).size(30.dp).clip(CircleShape)
                                    .background(Color.White.copy(alpha = if (more) 0.30f else 0.15f))
                                    .plainClickable { more = !more },
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    Icons.Filled.Add, contentDescription = "More emojis",
                                    modifier = Modifier.size(18.dp), tint = Color.White,
                                )
                            }
                        }
                        if (more) {
                            Spacer(Modifier.height(4.dp))
                            // The 40 extra emojis form 5 rows of 8; a count that is not a multiple
                            // of 8 would leave a shorter last row.
                            moreEmojis.chunked(8).forEach { row ->
                                Row(verticalAlignment = Alignment.Top) {
                                    for (emoji in row) {
                                        EmojiCell(current, onReact, onDismiss, emoji)
                                    }
                                }
                            }
                        }
                    }
                    // This gap between rail and card exists only when the rail is shown.
                    Spacer(Modifier.height(8.dp))
                }
                // The action card.
                Column(
                    Modifier.width(220.dp)
                        .background(Brand.surfacePanel, RoundedCornerShape(14.dp))
                        .plainClickable {}
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    for (a in actions) {
                        // Destructive actions tint both icon and label red.
                        val tint = if (a.destructive) Color(0xFFFF5A52) else Color.White
                        Row(
                            Modifier.fillMaxWidth()
                                .plainClickable { onDismiss(); a.run() }
                                .padding(horizontal = 16.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                a.icon, contentDescription = null,
                                modifier = Modifier.size(18.dp), tint = tint,
                            )
                            Spacer(Modifier.width(14.dp))
                            Text(a.label, color = tint, fontSize = 14.sp)
                        }
                    }
                }
            }
        }
    }
}

/** One reaction "pill" under a message, showing the emoji. */
@Composable
fun ReactionBadge(emoji: String, mine: Boolean) {
    Text(
        emoji,
        fontSize = 13.sp,
        color = Color.White.copy(alpha = 0.85f),
        modifier = Modifier
            .offset(y = if (mine) (-6).dp else (-12).dp)
            .padding(horizontal = 8.dp)
            .border(1.5.dp, Color.Black, CircleShape)
            .background(
                if (mine) Brand.surfaceOverlay else Color(0.24f, 0.24f, 0.24f),
                CircleShape,
            )
            .padding(horizontal = 5.dp, vertical = 2.dp),
    )
}

/** One cell of the emoji grid; highlighted if it is the current reaction. */
@Composable
private fun EmojiCell(
    current: String?,
    onReact: (String) -> Unit,
    onDismiss: () -> Unit,
    emoji: String,
) {
    Box(
        Modifier.size(38.dp).clip(CircleShape)
            .background(
                if (current == emoji) Color.White.copy(alpha = 0.18f) else Color.Transparent,
            )
            .plainClickable { onReact(emoji); onDismiss() },
        contentAlignment = Alignment.Center,
    ) { Text(emoji, fontSize = 21.sp) }
}
