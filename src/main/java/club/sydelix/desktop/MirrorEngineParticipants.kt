/*
 * Collects participants into ParticipantsCollector, suspending until the flow ends or the
 * coroutine is cancelled.
 */
package club.sydelix.desktop

import club.sydelix.shared.GroupCallManager

/** Mirrors [GroupCallManager.participants] into UiState. */
internal suspend fun mirrorEngineParticipants() {
    GroupCallManager.participants.collect(ParticipantsCollector)
}
