/*
 * Sends each themeVersion emission to ThemeVersionCollector, suspending while collection runs.
 */
package club.sydelix.desktop

import club.sydelix.shared.PeersClubSystems

internal suspend fun watchThemeVersion() { PeersClubSystems.themeVersion.collect(ThemeVersionCollector) }
