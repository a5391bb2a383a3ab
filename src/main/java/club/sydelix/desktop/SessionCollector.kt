package club.sydelix.desktop

import club.sydelix.shared.GroupCallSession
import kotlinx.coroutines.flow.FlowCollector

internal object SessionCollector : FlowCollector<GroupCallSession?> {
    /**
     * A null emission is stored too, replacing the previous group session.
     */
    override suspend fun emit(value: GroupCallSession?) {
        UiState.groupSession = value
    }
}
