/*
 * Tells the signaling client the map is hidden once the Compose effect that returned this is
 * disposed.
 */
package club.sydelix.desktop

import androidx.compose.runtime.DisposableEffectResult
import club.sydelix.shared.SignalingClient

class MapVisibilityDisposable : DisposableEffectResult {
    override fun dispose() {
        SignalingClient.mapVisible(false)
    }
}
