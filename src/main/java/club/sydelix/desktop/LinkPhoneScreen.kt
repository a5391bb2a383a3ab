/*
 * Shows a black, scrollable screen with a one-time link code, both as a QR image and as grouped
 * text, and polls in the background until a linked identity comes back. The `session` from
 * DeviceLink holds the code, QR URL and expiry. The polling effect is keyed on the code, so it
 * restarts whenever the session is replaced, either on expiry or by the New code button, and both
 * paths clear the status line. A successful poll passes the identity to DeviceLink.apply and then
 * to UiState, while a failed poll only sets the status text. Demo and test-identity buttons appear
 * only when the app is not packaged.
 */
package club.sydelix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneIphone
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.desktop.resources.Res
import club.sydelix.desktop.resources.logo_pear_color
import club.sydelix.shared.DesktopPlatform
import club.sydelix.shared.DeviceLink
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource

/**
 * Generates a one-time link code + QR and polls until the phone answers,
 * then applies the linked identity.
 */
@Composable
fun LinkPhoneScreen(onCreateTestIdentity: () -> Unit = {}) {
    // Replacing the session changes `session.code`, which both rebuilds the QR bitmap and restarts
    // the polling effect.
    var session by remember { mutableStateOf(DeviceLink.newSession()) }
    // Null means there is no error to show, and the status text is composed only when this is
    // non-null.
    var status by remember { mutableStateOf<String?>(null) }

    // Keyed on the code, so the bitmap is generated once per session rather than on every
    // recomposition.
    val qr = remember(session.code) { qrBitmap(session.qrUrl) }

    // Assigning a new session cancels this coroutine and starts another for the new code, and
    // leaving the screen cancels it as well.
    LaunchedEffect(session.code) {
        while (true) {
            // The delay comes first, so the first poll happens two seconds after a code appears
            // and then every two seconds.
            delay(2000)
            // Expiry is checked before polling, so an expired code is never passed to poll.
            if (session.expired) {
                session = DeviceLink.newSession()
                status = null
                return@LaunchedEffect // new LaunchedEffect starts for the fresh code
            }
            // Success and failure are handled independently, and a success whose value is null
            // does nothing, so the loop simply waits and polls again.
            val result = DeviceLink.poll(session)
            result.getOrNull()?.let { identity ->
                DeviceLink.apply(identity)
                UiState.identityArrived()
                // An empty name falls back to the generic phrase, for example "" gives "Linked to
                // your phone".
                UiState.showToast("Linked to ${identity.name.ifEmpty { "your phone" }}")
            }
            // The message stays until a new session resets status, since a later successful poll
            // does not clear it.
            result.exceptionOrNull()?.let { status = "Cannot reach PEERS.CLUB: ${it.message}" }
        }
    }

    // verticalScroll keeps every part of the content reachable when the window is shorter than the
    // column.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .verticalScroll(rememberScrollState())
            .padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(painterResource(Res.drawable.logo_pear_color), null, Modifier.size(72.dp))
        Spacer(Modifier.height(22.dp))
        Text("Link this PC to your phone", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            "This PC uses the same PeersClub identity as your phone. " +
                "Scan the code with the PEERS.CLUB app to link it.",
            color = Color.White.copy(0.7f), fontSize = 17.sp, textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 520.dp),
        )
        Spacer(Modifier.height(22.dp))
        Image(qr, "Link QR code", Modifier.size(220.dp).clip(RoundedCornerShape(12.dp)))
        Spacer(Modifier.height(8.dp))
        // The same code as text, in groups of five.
        Text(
            session.code.chunked(5).joinToString(" "),
            color = Color.White.copy(0.5f), fontSize = 13.sp, fontFamily = FontFamily.Monospace,
        )
        Spacer(Modifier.height(18.dp))
        // Translucent rounded card grouping the three instruction rows with 8 dp between them.
        Column(
            Modifier.background(Color.White.copy(0.08f), RoundedCornerShape(14.dp)).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            StepRow(Icons.Filled.PhoneIphone, "Open PeersClub on your phone")
            StepRow(Icons.Filled.Settings, "Profile → Link PC (below images)")
            StepRow(Icons.Filled.QrCodeScanner, "Scan this code")
        }

        status?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = Brand.orange, fontSize = 13.sp, textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(24.dp))
        // Manual refresh does the same as expiry: a new code, a new QR and a restarted polling
        // loop.
        BrandPillButton("New code") {
            session = DeviceLink.newSession()
            status = null
        }
        Spacer(Modifier.height(8.dp))
        // DesktopPlatform.packaged gates the sample feed and test identity shortcuts, hiding them
        // in packaged builds.
        if (!DesktopPlatform.packaged) {
            Row {
                TextButton(onClick = { UiState.loadDemo() }) {
                    Text("Show sample feed (demo)", color = Brand.orange, fontSize = 13.sp)
                }
                // The caller supplies this action, and the default parameter does nothing.
                TextButton(onClick = onCreateTestIdentity) {
                    Text("Create test identity (dev)", color = Brand.yellow, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Draws one instruction line, with a yellow-tinted icon that has no content description, so the
 * text alone carries the meaning for accessibility.
 */
@Composable
private fun StepRow(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(20.dp), tint = Brand.yellow)
        Spacer(Modifier.width(12.dp))
        Text(text, color = Color.White.copy(0.75f), fontSize = 15.sp)
    }
}
