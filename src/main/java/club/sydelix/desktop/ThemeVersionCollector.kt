/*
 * For each theme version, refreshes BrandTheme first and then stores the version in UiState.
 */
package club.sydelix.desktop

import kotlinx.coroutines.flow.FlowCollector

internal object ThemeVersionCollector : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        BrandTheme.refresh()
        UiState.themeVersion = value
    }
}
