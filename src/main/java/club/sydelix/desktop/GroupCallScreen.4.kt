package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Members section of the group call: a heading, then member tiles four to a row,
// each with its avatar, muted marker and name.
@Composable
private fun CallMembersSection(members: List<Member>, mutedIds: Set<String> = emptySet()) {
    // With no members, neither the heading nor the top spacer is shown.
    if (members.isEmpty()) return
    Spacer(Modifier.height(12.dp))
    // The 520dp cap limits tile size. Three 8dp gaps leave (520 - 24) / 4 = 124dp per tile.
    Box(
        modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Members", color = Color.White, fontSize = 15.sp, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
            // chunked(4) leaves a shorter last row when the count isn't a multiple of four. For
            // example, 10 members give rows of 4, 4 and 2, and the 2-member row gets two spacers.
            members.chunked(4).forEach { chunk ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    chunk.forEach { m ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .background(Color.White.copy(alpha = 0.07f)).padding(6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            val bitmap = rememberBase64Image(m.imageBase64)
                            // aspectRatio(1f) makes the avatar square at the tile's width, so
                            // CircleShape clips it to a true circle.
                            Box(
                                Modifier.fillMaxWidth().aspectRatio(1f)
                                    .clip(CircleShape).background(Brand.orange.copy(alpha = 0.2f))
                                    .border(1.5.dp, Brand.orange, CircleShape),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (bitmap != null) {
                                    // Crop fills the whole circle, trimming the edges of
                                    // non-square images.
                                    Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                } else {
                                    Icon(Icons.Filled.Person, null, Modifier.size(26.dp), tint = Brand.orange)
                                }
                                // Drawn last in the Box, so the muted marker sits on top of the
                                // image or icon.
                                if (m.uuid in mutedIds) MutedMicOverlay()
                            }
                            Spacer(Modifier.height(5.dp))
                            // Setting minLines and maxLines to 2 gives every name two lines, so
                            // tiles in a row stay the same height. Longer names end in an
                            // ellipsis.
                            Text(
                                m.name,
                                color = Color.White,
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                                minLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                lineHeight = 14.sp,
                            )
                        }
                    }
                    // Pad a short last row so tiles keep the same width
                    repeat(4 - chunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
