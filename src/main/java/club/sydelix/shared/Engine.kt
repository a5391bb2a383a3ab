package club.sydelix.shared

/** Runs the live side: the real-time channel to the default system and the managers that follow it. */
object Engine {
    @Volatile private var running = false

    /** Starts the managers' listeners, loads friends and groups and connects as the stored identity: messages waiting there find a listener. */
    fun start() {
        running = true
        FriendManager.start()
        ChatManager.start()
        CallManager.start()
        GroupCallManager.start()
        SignalingClient.start()
    }

    /** Ends calls, stops every listener and disconnects. */
    fun stop() {
        running = false
        GroupCallManager.stop()
        CallManager.stop()
        ChatManager.stop()
        FriendManager.stop()
        SignalingClient.stop()
    }

    /** The default system changed: calls end, the channel moves there, friends and groups reload. */
    internal fun systemChanged() {
        if (running) { stop(); start() }
    }
}
