/*
 * Turns chat text with inline markers into styled Compose text with clickable links, and answers
 * URL questions about the same text. The private segments pass does the parsing: it walks the raw
 * string with a stack of open markers and emits runs tagged with a bitmask of active styles,
 * leaving the markers themselves out. annotate, firstUrl, firstTappableUrl and tappableUrlCount
 * all run urlRegex over the joined marker-free text. That way match offsets line up with what is
 * shown. applyFormat works the other way, editing the raw string to insert a marker pair around a
 * selection.
 */
package club.sydelix.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle

/**
 * Inline chat styling (`*bold*`, `_italic_`, `~strikethrough~` and
 * triple-backtick monospace) and URL detection, all kept as plain markers
 * inside the message string.
 */
object RichText {

    /**
     * Each style is its own bit, so active() can OR nested styles together and spanFor can test
     * each bit separately.
     */
    private const val BOLD = 1 shl 0
    private const val ITALIC = 1 shl 1
    private const val STRIKE = 1 shl 2
    private const val MONO = 1 shl 3

    private const val TLDS =
        "com|org|net|edu|gov|io|co|club|app|dev|me|info|biz|tv|xyz|online|site|shop|store|blog" +
            "|nl|de|uk|fr|es|it|be|eu|us|ca|au|ch|se|no|dk|fi|pl|pt|ru|jp|cn|in|br|za|ie|nz|gr|cz|at"
    private val urlRegex = Regex(
        "((?:https?://|www\\.)\\S+" +
            "|(?<![@\\w./-])[a-z0-9][a-z0-9-]*(?:\\.[a-z0-9-]+)*\\.(?:$TLDS)(?![\\w-])(?:[/?#]\\S*)?)",
        RegexOption.IGNORE_CASE,
    )

    /** Renders markers as styles and wraps dotted domains/URLs in links. */
    fun annotate(raw: String, linkColor: Color = Brand.orange): AnnotatedString {
        val segs = segments(raw)
        val builder = AnnotatedString.Builder()
        for (seg in segs) builder.withStyle(spanFor(seg.flags)) { append(seg.text) }

        // The builder received exactly these segment texts in this order, so regex ranges over
        // plain index the builder's text directly.
        val plain = segs.joinToString("") { it.text }
        for (m in urlRegex.findAll(plain)) {
            val url = m.value.trimEnd('.', ',', ')', ']', '}', '!', '?', ';', ':')
            val href = if (url.startsWith("http", ignoreCase = true)) url else "https://$url"
            builder.addLink(
                LinkAnnotation.Url(
                    url = href,
                    styles = TextLinkStyles(
                        SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
                    ),
                ),
                m.range.first,
                m.range.first + url.length,
            )
        }
        return builder.toAnnotatedString()
    }

    /** The first http(s) URL in the message. */
    fun firstUrl(raw: String): String? =
        segments(raw).joinToString("") { it.text }
            .let { text ->
                urlRegex.findAll(text)
                    .map { it.value.trimEnd('.', ',', ')', ']', '}', '!', '?', ';', ':') }
                    .firstOrNull { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
            }

    /** The first matched URL (bare domains get https://). */
    fun firstTappableUrl(raw: String): String? {
        val plain = segments(raw).joinToString("") { it.text }
        // Returns null when nothing matches or when trimming leaves nothing.
        val url = (urlRegex.find(plain)?.value ?: return null)
            .trimEnd('.', ',', ')', ']', '}', '!', '?', ';', ':')
            .ifEmpty { return null }
        return if (url.startsWith("http", ignoreCase = true)) url else "https://$url"
    }

    /** How many URLs or bare domains the message contains. */
    fun tappableUrlCount(raw: String): Int =
        urlRegex.findAll(segments(raw).joinToString("") { it.text }).count()

    /** The markers this format inserts. */
    enum class Format(val title: String, val marker: String) {
        BOLD("Bold", "*"),
        ITALIC("Italic", "_"),
        STRIKETHROUGH("Strikethrough", "~"),
        MONOSPACE("Monospace", "```"),
    }

    /**
     * Wraps the selection in [format]'s markers (or inserts an empty pair at
     * the cursor). Returns the new text and selection.
     */
    fun applyFormat(
        text: String,
        selection: TextRange,
        format: Format,
    ): Pair<String, TextRange> {
        // TextRange min/max normalise a backwards selection. Example: "hello" with selection (3,1)
        // and BOLD gives "h*el*lo" with selection (2,4), still covering "el". A collapsed cursor
        // at 2 gives "he**llo" with the cursor at 3, between the markers.
        val start = selection.min.coerceIn(0, text.length)
        val end = selection.max.coerceIn(start, text.length)
        val marker = format.marker
        val newText = text.substring(0, start) + marker + text.substring(start, end) +
            marker + text.substring(end)
        val newSel = TextRange(start + marker.length, start + marker.length + (end - start))
        return newText to newSel
    }

    /**
     * When the strike bit is off, the decoration is set to None explicitly rather than left null.
     */
    private fun spanFor(flags: Int): SpanStyle = SpanStyle(
        fontWeight = if (flags and BOLD != 0) FontWeight.Bold else null,
        fontStyle = if (flags and ITALIC != 0) FontStyle.Italic else null,
        fontFamily = if (flags and MONO != 0) FontFamily.Monospace else null,
        textDecoration = if (flags and STRIKE != 0) TextDecoration.LineThrough else TextDecoration.None,
    )

    private data class Seg(val text: String, val flags: Int)

    private fun segments(raw: String, literal: Set<Int> = emptySet()): List<Seg> {
        val chars = raw.toCharArray()
        val out = mutableListOf<Seg>()
        val buffer = StringBuilder()
        val stack = ArrayDeque<Pair<Char, Int>>()
        // Where the outermost open marker stands, so one left unclosed can be read again as literal
        // text.
        var firstOpen = 0
        var i = 0
        while (i < chars.size) {
            val c = chars[i]
            // A ``` closes if it is on top of the stack. It opens only when no mono is already
            // open and another ``` follows.
            if (c == '`' && i + 2 < chars.size && chars[i + 1] == '`' && chars[i + 2] == '`') {
                if (stack.lastOrNull()?.first == '`') {
                    flush(buffer, out, stack); stack.removeLast(); i += 3; continue
                }
                if (!insideMono(stack) && hasCloser('`', i + 3, chars)) {
                    flush(buffer, out, stack)
                    if (stack.isEmpty()) firstOpen = i
                    stack.addLast('`' to MONO)
                    i += 3
                    continue
                }
            }
            val flag = markerFlag[c]
            // Single-character markers are ignored inside monospace, so text between backticks
            // stays verbatim. Markers whose index is in literal are ignored too.
            if (flag != null && i !in literal && !insideMono(stack)) {
                // Only the innermost open marker can close. A matching marker deeper in the stack
                // is treated as an ordinary character unless it can open a new pair.
                if (stack.lastOrNull()?.first == c) {
                    flush(buffer, out, stack); stack.removeLast(); i++; continue
                }
                // A marker opens only if the same character appears anywhere later in the string.
                if (hasCloser(c, i + 1, chars)) {
                    flush(buffer, out, stack)
                    if (stack.isEmpty()) firstOpen = i
                    stack.addLast(c to flag)
                    i++
                    continue
                }
            }
            buffer.append(c)
            i++
        }
        // An outer marker whose closer was taken as literal text inside another pair never closes:
        // that marker is literal too, so read the text again.
        if (stack.isNotEmpty()) return segments(raw, literal + firstOpen)
        flush(buffer, out, stack)
        // An empty result means every character was a marker. For example, "**" opens and closes
        // at once, so the raw string is returned unstyled.
        return out.ifEmpty { listOf(Seg(raw, 0)) }
    }

    private val markerFlag = mapOf('*' to BOLD, '_' to ITALIC, '~' to STRIKE)

    private fun hasCloser(delim: Char, start: Int, chars: CharArray): Boolean {
        if (delim == '`') {
            var i = start
            while (i + 2 < chars.size) {
                if (chars[i] == '`' && chars[i + 1] == '`' && chars[i + 2] == '`') return true
                i++
            }
            return false
        }
        // Any later occurrence counts as a closer, including one that may itself be consumed by
        // another pair.
        return chars.indices.any { it >= start && chars[it] == delim }
    }

    /**
     * Example: inside "*_x_*", x is flushed while both markers are open, giving BOLD|ITALIC = 3.
     */
    private fun active(stack: ArrayDeque<Pair<Char, Int>>): Int =
        stack.fold(0) { acc, p -> acc or p.second }

    /**
     * This is called before every push and pop, so buffered text keeps the style that was in force
     * while it was read.
     */
    private fun flush(buffer: StringBuilder, out: MutableList<Seg>, stack: ArrayDeque<Pair<Char, Int>>) {
        if (buffer.isNotEmpty()) {
            out.add(Seg(buffer.toString(), active(stack)))
            buffer.clear()
        }
    }

    private fun insideMono(stack: ArrayDeque<Pair<Char, Int>>): Boolean =
        stack.any { it.first == '`' }
}
