package club.sydelix.desktop

/** One active call: the peer, its display name, whether it is a video call, and whether it is connected. */
data class CallItem(
    val peerId: String,
    val name: String,
    val video: Boolean,
    val connected: Boolean,
)
