/*
 * Clears the mute on the entry's group, keyed by its key, not id.
 */
package club.sydelix.desktop

import club.sydelix.shared.ContactMute

internal class UnmuteGroup(private val e: Entry): () -> Unit {
    override operator fun invoke() {
        ContactMute.setMuted((e as Entry.Group).g.key, false)
    }
}
