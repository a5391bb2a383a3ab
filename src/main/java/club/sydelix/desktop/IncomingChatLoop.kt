/*
 * Routes ChatManager.incoming into IncomingChatCollector, suspending for as long as collection
 * runs.
 */
package club.sydelix.desktop

import club.sydelix.shared.ChatManager

internal suspend fun incomingChatLoop() {
    ChatManager.incoming.collect(IncomingChatCollector)
}
