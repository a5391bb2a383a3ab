/*
 * Clears the mute on the entry's friend, keyed by the friend's id.
 */
package club.sydelix.desktop

import club.sydelix.shared.ContactMute

internal class UnmuteFriend(private val e: Entry): () -> Unit {
    override operator fun invoke() {
        ContactMute.setMuted((e as Entry.Friend).f.id, false)
    }
}
