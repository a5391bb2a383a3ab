/*
 * Tests RichText.annotate, which turns formatting markers into span styles and adds link
 * annotations for URLs, together with firstTappableUrl.
 */
package club.sydelix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RichTextTest {
    /**
     * Collects the URLs of every link annotation in the annotated text.
     */
    private fun links(text: String): List<String> = RichText.annotate(text, Color.Red).let { a ->
        a.getLinkAnnotations(0, a.length).map { (it.item as LinkAnnotation.Url).url }
    }

    @Test
    fun `a bare domain links only when its top-level domain ends the name`() {
        assertEquals(listOf("https://example.com/x"), links("see example.community and example.com/x."))
        assertEquals(emptyList(), links("a-name.io-x"))
        assertEquals("https://example.club", RichText.firstTappableUrl("at example.club!"))
    }

    @Test
    fun `markers style their text, and an outer one that cannot close stays literal`() {
        val plain = RichText.annotate("*bold* and _it_", Color.Red)
        assertEquals("bold and it", plain.text)
        val broken = RichText.annotate("*a _b* c_", Color.Red)
        // The underscores pair around "b* c", so the asterisk pair cannot close and both asterisks
        // stay as text.
        assertEquals("*a b* c", broken.text)
        val italic = broken.spanStyles.filter { it.item.fontStyle == FontStyle.Italic }
        assertEquals(listOf("b* c"), italic.map { broken.text.substring(it.start, it.end) })
        assertTrue(broken.spanStyles.none { it.item.fontWeight == FontWeight.Bold })
    }
}
