package club.sydelix.desktop

import club.sydelix.shared.Wording

import kotlinx.coroutines.flow.FlowCollector

/**
 * On every emission, copies the current Wording.useFriend setting into UiState.useFriendWording.
 */
internal object UseFriendWordingCollector : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // The emitted value is ignored; the current setting is read back from Wording.
    UiState.useFriendWording = Wording.useFriend
  }
}
