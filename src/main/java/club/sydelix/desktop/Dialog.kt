package club.sydelix.desktop

import java.awt.image.BufferedImage
import java.io.File

/**
 * The one active dialog/sheet: exactly one can be open at a time. A sealed
 * hierarchy means opening one dialog closes any other by overwriting this
 * single state value, and "which dialog is open" can never be ambiguous.
 */
sealed class Dialog {
    /** "Add by code": paste the invite someone shared to add them as a contact. */
    object AddByCode : Dialog()

    /** The call-system manager dialog. */
    object Systems : Dialog()

    /** "How your profile looks": see how you appear to contacts. */
    object ProfilePreview : Dialog()

    /** Rename/edit one call system (the sub-dialog opened from [Systems]). */
    data class EditSystem(val systemId: String) : Dialog()

    /**
     * The in-call "add someone" dialog: a search-filtered contact picker, opened
     * from the call footer. Carries the peerIds to exclude (in the call, or
     * invited this call) so it only shows people who can still be added.
     */
    data class AddToCall(val exclude: Set<String>) : Dialog()

    /** Pick the default call system. */
    object DefaultSystem : Dialog()

    /** Invite someone to the app (the Friends "+" menu): a WhatsApp or copied invite text. */
    object Invite : Dialog()

    /** Create a group (name + members), from the + popup. */
    object CreateGroup : Dialog()

    /** A 1:1 contact's profile card (tap the chat-header avatar). */
    data class Profile(val peerId: String, val fromChat: Boolean = false) :
        Dialog()

    /** A group's profile card (tap the chat-header avatar of a group). */
    data class GroupProfile(val groupId: Int, val fromChat: Boolean = false) :
        Dialog()

    /** Create a poll (`/poll` or the attach popup's Poll action). */
    data class CreatePoll(val groupSend: Boolean) : Dialog()

    /** The location sheet (`/myloc`): pick a place to share, with a map. */
    data class SendLocation(val recipient: String) : Dialog()

    /** Forward picker for one message (1:1 chat). */
    data class Forward(val message: UiMessage) : Dialog()

    /**
     * The confirm/caption modal for one Send: files (any content), an attachment
     * hand-off, a clipboard image, or drop-a-single-image. [onSent] runs once on
     * a successful send (the hand-off queue's `advance`, else a no-op).
     */
    class ConfirmSend(
        val key: String,
        val name: String,
        val files: List<File> = emptyList(),
        val image: BufferedImage? = null,
        val initialText: String = "",
        val onSent: () -> Unit = {},
    ) : Dialog()

    /** The add-an-emoji-reaction picker for one bubble. */
    data class Reactions(val messageId: String) : Dialog()

    /** The files-to-contact picker: files dropped while composing. */
    data class ShareFiles(val files: List<File>) : Dialog()

    /** The webcam-photo capture (`/picture`). */
    object Camera : Dialog()

    /** Hold-to-talk voice recording (the composer's mic button). */
    object Voice : Dialog()

    /** Capture a webcam photo for the given flow (avatar upload). */
    class CameraFor(val onPhoto: (BufferedImage) -> Unit) : Dialog()

    /** Open-source licenses (About → Open-source licenses). */
    object Acknowledgements : Dialog()

    /** The verbatim license text for one bundled component. */
    data class License(val component: OssComponent) : Dialog()

    /** The full message incl. the all-participants group note. */
    data class FullText(val text: String) : Dialog()

    /**
     * A full-size image viewer for one message's photo. Carries the raw
     * base64 rather than the decoded bitmap.
     */
    data class ViewImage(val imageBase64: String) : Dialog()
}
