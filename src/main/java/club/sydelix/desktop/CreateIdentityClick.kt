/*
 * Turns a click on one challenge tile into a peer-creation request, sending the tile's position as
 * the answer to the human check along with the trimmed name. It shares the challenge id, busy
 * flag, error text and tile list with the dialog through MutableState holders. A success saves the
 * returned identity and closes the dialog. A failure shows an error and clears and reloads the
 * challenge.
 */
package club.sydelix.desktop

import androidx.compose.runtime.MutableState
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CreateIdentityClick(
    private val scope: CoroutineScope,
    private val challengeId: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val index: Int,
    private val name: MutableState<String>,
    private val onClose: () -> Unit,
    private val tiles: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() = launchCreate()

    private fun launchCreate() {
        // With no challenge loaded, the click does nothing, and busy stays false.
        val id = challengeId.value ?: return
        busy.value = true
        error.value = null
        // The request runs off the click handler in the caller's scope, so the UI can keep drawing
        // while busy disables the tiles.
        scope.launch {
            PeersApi
                .createPeer(
                    name = name.value.trim(),
                    rootPubKey = null,
                    deviceInfo = null,
                    humanChallengeId = id,
                    humanAnswer = index,
                ).onSuccess { (uuid, code) ->
                    Identity.save(uuid = uuid, displayName = name.value.trim(), pairingCode = code)
                    Identity.saveTestIdentity(true)
                    UiState.identityArrived()
                    onClose()
                }.onFailure { e ->
                    error.value =
                        if (e.message == "human_check_failed") {
                            "That wasn't the pear — try again."
                        } else {
                            "Create failed: ${e.message}"
                        }
                    // A failed attempt needs a fresh challenge.
                    tiles.value = emptyList()
                    loadChallenge(challengeId, tiles, error)
                }
            // This runs after either branch, so the tiles are enabled again whether creation
            // succeeded or failed.
            busy.value = false
        }
    }
}
