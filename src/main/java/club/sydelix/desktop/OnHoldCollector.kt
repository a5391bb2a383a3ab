/*
 * Writes each collected Boolean into UiState.callOnHold, overwriting whatever the previous
 * emission set.
 */
package club.sydelix.desktop

object OnHoldCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        club.sydelix.desktop.UiState.callOnHold = value
    }
}
