/*
 * Immutable value pairing a peer id with a name, compared by both.
 */
package club.sydelix.desktop

data class IncomingRequest(val peerId: String, val name: String)
