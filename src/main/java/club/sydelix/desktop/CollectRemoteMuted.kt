package club.sydelix.desktop

/**
 * Suspends while remoteMuted emits; exceptions thrown by the flow reach this caller.
 */
suspend fun collectRemoteMuted() { club.sydelix.shared.CallManager.remoteMuted.collect { UiState.callRemoteMuted = it } }
