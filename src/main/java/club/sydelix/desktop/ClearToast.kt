/*
 * Waits 3.5 seconds, then clears whatever toast UiState currently holds.
 */
package club.sydelix.desktop

import kotlinx.coroutines.delay

internal suspend fun clearToastAfterDelay() { delay(3500); UiState.toast = null }
