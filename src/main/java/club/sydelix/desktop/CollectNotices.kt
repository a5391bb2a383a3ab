/*
 * Passes each notice from ChatManager to ToastCollector, suspending while collection runs.
 */
package club.sydelix.desktop

import club.sydelix.shared.ChatManager

internal suspend fun collectNotices() { ChatManager.notices.collect(ToastCollector) }
