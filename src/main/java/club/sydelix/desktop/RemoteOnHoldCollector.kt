/*
 * Writes each collected Boolean into UiState.callRemoteOnHold, replacing the previous value.
 */
package club.sydelix.desktop

object RemoteOnHoldCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.callRemoteOnHold = value
    }
}
