package club.sydelix.desktop

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// Shared controls of the screens and dialogs, in the look of ModalPanel/PanelButton.

/** A click with no ripple or hover indication. */
internal fun Modifier.plainClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, enabled = enabled, onClick = onClick)

/** Round avatar: the picture cropped to a circle, or a person/group glyph on a grey disc. */
@Composable
internal fun AvatarThumb(
    size: Int,
    isGroup: Boolean = false,
    online: Boolean = false,
    imageBase64: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val img = rememberBase64Image(imageBase64)
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(Brand.surfacePlaceholder)
            .then(if (online) Modifier.border(2.dp, Brand.onlineGreen, CircleShape) else Modifier)
            .then(if (onClick != null) Modifier.plainClickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        if (img != null) {
            Image(img, null, Modifier.size(size.dp), contentScale = ContentScale.Crop)
        } else {
            Icon(
                if (isGroup) Icons.Filled.Groups else Icons.Filled.Person, null,
                Modifier.size((size * 0.6f).dp), tint = Color.White.copy(alpha = 0.5f),
            )
        }
    }
}

/** Capsule label in a system's colour; [muted] puts a crossed mic before the text. */
@Composable
internal fun SystemBadge(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    fillOpacity: Float = 1f,
    textSize: Float = 11f,
    uppercase: Boolean = true,
    scale: Float = 1f,
    muted: Boolean = false,
) {
    val ink = SurfaceInk.onTint(color, fillOpacity)
    Row(
        modifier.background(color.copy(alpha = color.alpha * fillOpacity), RoundedCornerShape(50))
            .padding(horizontal = (8 * scale).dp, vertical = (3 * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((4 * scale).dp),
    ) {
        if (muted) Icon(Icons.Filled.MicOff, "Muted", Modifier.size((textSize * scale + 2).dp), tint = ink)
        Text(
            if (uppercase) text.uppercase() else text, color = ink, fontSize = (textSize * scale).sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Confirmation panel: "[title] [subject]?", the [message], then Cancel and the [accent] button. */
@Composable
internal fun BrandConfirmDialog(
    title: String,
    subject: String,
    message: String,
    confirmLabel: String,
    accent: Color = Brand.orange,
    confirmTextColor: Color = Color.White,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    ModalPanel(title, 400, onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(subject, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(message, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Box(Modifier.weight(1f)) { PanelButton("Cancel", fill = Color.White.copy(alpha = 0.12f), textColor = Color.White, onClick = onDismiss) }
                Box(Modifier.weight(1f)) { PanelButton(confirmLabel, fill = accent, textColor = confirmTextColor, onClick = onConfirm) }
            }
        }
    }
}

/** One-line search box with a magnifier and a placeholder shown while empty. */
@Composable
internal fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    Row(
        modifier.background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Search, null, Modifier.size(18.dp), tint = Color.White.copy(alpha = 0.5f))
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            if (value.isEmpty()) Text(placeholder, color = Brand.textFaint, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            BasicTextField(
                value, onChange, Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp), cursorBrush = SolidColor(Brand.yellow),
            )
        }
    }
}

/** The audio and video call buttons, audio first when the user chose so in settings. */
@Composable
internal fun CallButtonPair(audio: @Composable () -> Unit, video: @Composable () -> Unit) {
    if (UiState.audioBeforeVideo) { audio(); video() } else { video(); audio() }
}

/** Filled round button of the call screens. */
@Composable
internal fun RoundButton(icon: ImageVector, background: Color, tint: Color = Color.White, sizeDp: Int = 64, onClick: () -> Unit) {
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(background).plainClickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size((sizeDp * 0.45f).dp), tint = tint)
    }
}

/** Small round icon button of the list rows; a positive [badge] shows a count at its corner. */
@Composable
internal fun RoundIconButton(icon: ImageVector, tint: Color = Brand.orange, badge: Int = 0, onClick: () -> Unit) {
    Box {
        Box(
            Modifier.size(40.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.9f)).plainClickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(18.dp), tint = tint)
        }
        if (badge > 0) {
            Box(
                Modifier.align(Alignment.TopEnd).offset(6.dp, (-6).dp).size(20.dp).background(Brand.dangerRed, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (badge > 99) "99+" else "$badge", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
}

/** Online LED: green (blue when [alt]) while online, grey otherwise. */
@Composable
internal fun LedDot(alt: Boolean, online: Boolean, size: Int = 14) {
    val fill = when {
        !online -> Brand.surfaceMutedGrey
        alt -> Brand.onlineBlue
        else -> Brand.onlineGreen
    }
    Box(Modifier.size(size.dp).background(fill, CircleShape).border(1.5.dp, Color.Black.copy(alpha = 0.35f), CircleShape))
}

/** Orange pill button with a centred label. */
@Composable
internal fun BrandPillButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier.clip(RoundedCornerShape(50)).background(Brand.orange).plainClickable(onClick = onClick)
            .padding(horizontal = 28.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = SurfaceInk.onTint(Brand.orange), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A base64 PNG (or any encoded image); nothing when it can't be decoded. */
@Composable
internal fun PngImage(b64: String?, modifier: Modifier = Modifier) {
    val img = rememberBase64Image(b64) ?: return
    Image(img, null, modifier, contentScale = ContentScale.Fit)
}

/** A track with a thumb that runs [onAction] once dragged to the far end, then glides back. */
@Composable
internal fun SlideToAction(
    label: String,
    colors: List<Color> = listOf(Brand.dangerRed, Brand.dangerRedDeep),
    onAction: () -> Unit,
) {
    val offset = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val thumb = 48.dp
    BoxWithConstraints(
        Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(50)).background(Brush.horizontalGradient(colors)),
        contentAlignment = Alignment.CenterStart,
    ) {
        val maxX = with(LocalDensity.current) { (maxWidth - thumb - 8.dp).toPx() }.coerceAtLeast(0f)
        Text(
            label, Modifier.fillMaxWidth().padding(start = thumb + 12.dp, end = 12.dp), color = Color.White,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Box(
            Modifier.padding(4.dp).offset { IntOffset(offset.value.roundToInt(), 0) }.size(thumb)
                .background(Color.White, CircleShape)
                .pointerInput(maxX) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            scope.launch {
                                // Only a slide to the end acts; any shorter slide is undone.
                                if (maxX > 0f && offset.value >= maxX * 0.95f) onAction()
                                SlideToActionReset(offset)
                            }
                        },
                        onDragCancel = { scope.launch { SlideToActionReset(offset) } },
                    ) { _, delta -> scope.launch { SlideToActionDrag(offset, delta, maxX) } }
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.ChevronRight, null, Modifier.size(28.dp), tint = colors.last())
        }
    }
}

/** Round action of a profile card with its label underneath. */
@Composable
internal fun ProfileActionButton(icon: ImageVector, label: String, tint: Color = Brand.yellow, onClick: () -> Unit) {
    Column(Modifier.plainClickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(56.dp).background(tint, CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(26.dp), tint = SurfaceInk.onTint(tint))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
    }
}

/** [count] square cells in rows of [columns]; each cell gets its index and its side. */
@Composable
internal fun ProfileTileGrid(
    count: Int,
    modifier: Modifier = Modifier,
    columns: Int = 3,
    spacing: Dp = 12.dp,
    cell: @Composable (Int, Dp) -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val side = (maxWidth - spacing * (columns - 1)) / columns
        Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
            for (row in 0 until (count + columns - 1) / columns) {
                Row(horizontalArrangement = Arrangement.spacedBy(spacing)) {
                    for (i in row * columns until minOf(count, (row + 1) * columns)) cell(i, side)
                }
            }
        }
    }
}

/** A square profile tile of [size], rounded, with a [brush] border around its content. */
@Composable
internal fun ProfileTileShell(size: Dp, modifier: Modifier = Modifier, brush: Brush, content: @Composable BoxScope.() -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        Modifier.size(size).clip(shape).border(BorderStroke(2.dp, brush), shape).background(Brand.surfacePlaceholder).then(modifier),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/** Diagonal light → base → deep gradient of a system palette, for rings and tile borders. */
internal fun systemGradient(palette: SystemPalette): Brush = Brush.linearGradient(listOf(palette.light, palette.base, palette.deep))

/** Small pill with an icon and a label. */
@Composable
internal fun Capsule(label: String, fill: Color, icon: ImageVector, onClick: () -> Unit) {
    val ink = SurfaceInk.onTint(fill)
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(fill).plainClickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = ink)
        Text(label, color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Outlined text field colours of the settings panels: white text, yellow cursor, orange focus. */
@Composable
internal fun settingsTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Brand.yellow,
    focusedBorderColor = Brand.orange,
    unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
    focusedContainerColor = Color.White.copy(alpha = 0.05f),
    unfocusedContainerColor = Color.White.copy(alpha = 0.05f),
)
