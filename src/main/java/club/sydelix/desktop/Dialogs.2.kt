package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

// Modal panel composable: a dimmed backdrop that closes on click, a rounded panel with a title,
// a close control, an optional trailing slot and the content.
@Composable
fun ModalPanel(
    title: String,
    width: Int = 460,
    onClose: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The backdrop fills the whole window, so a click anywhere outside the panel calls onClose.
    // Clicks on the panel itself are swallowed further down.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .plainClickable { onClose() },
        contentAlignment = Alignment.Center,
    ) {
        // The width argument is taken as dp (default 460), and the height is capped at 640dp.
        Column(
            modifier = Modifier
                .width(width.dp)
                .heightIn(max = 640.dp)
                .background(Brand.surfacePanel, RoundedCornerShape(22.dp))
                .plainClickable {} // swallow clicks so they don't close
                .padding(20.dp),
        ) {
            // zIndex(1f) draws this header above the content() sibling below it. The title is
            // centred on the full row width, not on the space between the close control and the
            // trailing slot.
            Box(
                Modifier.fillMaxWidth().zIndex(1f).padding(bottom = 14.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // 26dp half-transparent white circle around the 15dp close glyph.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.5f))
                        .plainClickable { onClose() },
                    contentAlignment = Alignment.Center,
                ) {
                    // "Close" is the icon's content description for accessibility services.
                    Icon(Icons.Filled.Close, "Close", Modifier.size(15.dp), tint = Color.Black)
                }
                Text(
                    title,
                    modifier = Modifier.align(Alignment.Center),
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // With no trailing slot, the right end of the header stays empty and the title
                // keeps its centred position.
                if (trailing != null) Box(Modifier.align(Alignment.CenterEnd), contentAlignment = Alignment.TopStart) { trailing() }
            }
            content()
        }
    }
}

/**
 * fillMaxWidth is chained after the caller's modifier, so the field always spans the available
 * width. minLines sets a starting height and does not cap the line count.
 */
@Composable
fun TextInput(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier, minLines: Int = 1) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        placeholder = { Text(placeholder, color = Brand.textFaint, fontSize = 12.sp) },
        modifier = modifier.fillMaxWidth(),
        minLines = minLines,
        textStyle = TextStyle(color = Color.White, fontSize = 12.sp),
        colors = settingsTextFieldColors(),
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * The mask hides the text on screen only; value still holds the plain text. Input is kept to one
 * line, and Monospace keeps the masked characters evenly spaced.
 */
@Composable
fun SecretInput(value: String, onValueChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        placeholder = { Text(placeholder, color = Brand.textFaint, fontSize = 12.sp) },
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        textStyle = TextStyle(color = Color.White, fontSize = 12.sp, fontFamily = FontFamily.Monospace),
        colors = settingsTextFieldColors(),
        shape = RoundedCornerShape(14.dp),
    )
}

data class UserRow(val name: String, val snippet: String, val initial: String?, val system: Boolean, val peer: Peer)
