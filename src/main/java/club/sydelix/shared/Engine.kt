package club.sydelix.shared

/** Runs the live side: the real-time channel to the default system and the managers that follow it. */
object Engine {
    /** Connects as the stored identity, loads friends and groups and starts the managers' listeners. */
    fun start() {
        SignalingClient.start()
        FriendManager.start()
        ChatManager.start()
        CallManager.start()
        GroupCallManager.start()
    }

    /** Ends calls, stops every listener and disconnects. */
    fun stop() {
        GroupCallManager.stop()
        CallManager.stop()
        ChatManager.stop()
        FriendManager.stop()
        SignalingClient.stop()
    }
}
