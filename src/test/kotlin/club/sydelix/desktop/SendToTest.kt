/*
 * Checks the single-instance hand-off from start to end. SingleInstance.acquire either claims the
 * running role or passes its arguments to the running instance. SendTo turns those arguments into
 * a ShareFiles dialog, and the dialog, driven through UiScene, sends the files to Bo as chat
 * messages.
 */
package club.sydelix.desktop

import club.sydelix.shared.DesktopPlatform
import club.sydelix.shared.StandIn
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Files given to a second launch ("Send to") reach the running one and go to the friends picked there. */
class SendToTest : StandIn() {
    @Test
    fun `a second launch hands its files to the running one, which sends them to the picked friend, the note with the first`() {
        // Bo and Ann become friends so that Bo is offered in the picker.
        post("friend_request", JSONObject().put("uuid", "bo").put("code", "ANN"))
        post("friend_accept", JSONObject().put("uuid", "ann").put("peer", "bo"))
        UiState.start()
        UiState.dialog = null
        UiState.screen = Screen.FRIENDS
        val files = Files.createTempDirectory("peers-send").toFile()
        val pic = File(files, "pic.png").also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val doc = File(files, "notes.txt").apply { writeText("hello") }
        // A launch that died left its port file behind: this one becomes the running instance.
        File(DesktopPlatform.dataDir, "instance.port").writeText("1\nstale")
        // With no arguments and a stale port file, this call claims the running role.
        assertTrue(SingleInstance.acquire(emptyArray()))
        val shown = SendTo.showRequests
        // A second call hands over its arguments and returns false; the quoted path is unquoted
        // and the file that does not exist is dropped.
        assertFalse(SingleInstance.acquire(arrayOf("\"${pic.path}\"", doc.path, File(files, "gone.txt").path)))
        check("share dialog") { (UiState.dialog as? Dialog.ShareFiles)?.files == listOf(pic, doc) }
        assertEquals(shown + 1, SendTo.showRequests)
        UiScene().use { s ->
            s.shows("Send 2 files to")
            s.click("Bo")
            s.type("for you")
            s.click("Send (1)")
        }
        // Sorted so the image message, which has no doc_id, comes first.
        val got = listOf(next("bo", "CHAT"), next("bo", "CHAT")).sortedBy { it.has("doc_id") }
        // The typed note goes with the first file only.
        assertEquals("for you" to "", got[0].getString("text") to got[1].getString("text"))
        assertTrue(got[0].has("image_base64"))
        assertEquals("notes.txt", got[1].getString("doc_name"))
        files.deleteRecursively()
    }
}
