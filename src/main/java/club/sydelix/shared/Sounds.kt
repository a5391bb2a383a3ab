package club.sydelix.shared

/** The chat ring: on while a chat request waits; the desktop plays it. */
object Sounds {
    @Volatile
    private var chatRingHook: ((Boolean) -> Unit)? = null
    private var ringing = false

    fun setChatRing(hook: (Boolean) -> Unit) {
        chatRingHook = hook
    }

    /** Turns the chat ring on or off; a repeated state is passed on once. */
    @Synchronized
    fun chatRing(on: Boolean) {
        if (on == ringing) return
        ringing = on
        chatRingHook?.invoke(on)
    }
}

/** Call tones, played by the desktop: [ring] for an incoming call, [ringback] while calling out. */
object CallSounds {
    @Volatile
    var ring: ((Boolean) -> Unit)? = null

    @Volatile
    var ringback: ((Boolean) -> Unit)? = null
}
