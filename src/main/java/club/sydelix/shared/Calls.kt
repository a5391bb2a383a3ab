package club.sydelix.shared

/** The other side of a 1:1 call. */
data class CallPeer(val peerId: String, val name: String, val video: Boolean, val connected: Boolean)

/**
 * A group call this peer is in. [adhoc] calls have no group behind them; [externalPeer] is a 1:1
 * peer whose call was turned into this one.
 */
data class GroupCallSession(
    val groupId: Int,
    val name: String,
    val isInitiator: Boolean,
    val video: Boolean,
    val systemId: String? = null,
    val adhoc: Boolean = false,
    val externalPeer: String? = null,
)

/** A group call ringing for this peer. */
data class IncomingGroupCall(val groupId: Int, val groupName: String, val callerId: String, val callerName: String, val video: Boolean)
