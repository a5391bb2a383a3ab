package club.sydelix.desktop

import club.sydelix.shared.IncomingGroupCall
import kotlinx.coroutines.flow.FlowCollector

internal object IncomingGroupCollector : FlowCollector<IncomingGroupCall?> {
    /**
     * A null emission is stored too, replacing any pending incoming call.
     */
    override suspend fun emit(value: IncomingGroupCall?) {
        UiState.groupIncoming = value
    }
}
