/*
 * Turns post content in BBCode, HTML or plain text into styled text for a TextView with tappable
 * play labels for audio, and lists the links and audio found in the same content. Both render and
 * extractLinks first bring the content to one HTML form through bbcodeToHtml, processHtmlContent
 * or textToHtml, where the audio forms they know become <audio src="...">label</audio> and bare
 * URLs become anchors. htmlToSpannable then swaps audio tags for numbered placeholders, parses the
 * rest with HtmlCompat, and puts colored play labels with PlayAudioSpan in their place; it also
 * recolors and relabels the parsed URL spans. The only shared state is linkColor, which render
 * sets from the view's context before any span is built. PlayLabelMovement lets the view take only
 * touches that land on a clickable span.
 */
package com.renvovik.app.core.util

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.renvovik.app.R
import java.util.regex.Matcher
import java.util.regex.Pattern

object ContentRenderer {

    /**
     * Written by each render call before htmlToSpannable reads it, so new spans take the color
     * resolved from the most recent view's context; it holds 0 until the first render.
     */
    private var linkColor: Int = 0

    /**
     * Lowercase extensions used by isAudioUrl and joined into AUDIO_EXTENSION_END; matching runs
     * on a lowercased URL, so "A.MP3" counts. Containers such as mp4 and 3gp are included, so
     * links to them also get play labels.
     */
    private val AUDIO_EXTENSIONS = setOf(
        "mp3", "m4a", "wav", "ogg", "aac", "flac", "wma", "amr", "opus", "m4b", "mp4", "3gp"
    )

    private val AUDIO_MP3 = Pattern.compile(
        "@MP3\\(([^)]*)\\)\\[([^\\]]+)]", Pattern.CASE_INSENSITIVE
    )

    /**
     * The body is "url" or "url|label"; the converters split it on the first "|" only.
     */
    private val AUDIO_BBCODE = Pattern.compile(
        "\\[audio](.*?)\\[/audio]", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    private val URL_BBCODE = Pattern.compile(
        "\\[url=([^\\]]+)](.*?)\\[/url]", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    private val URL_BBCODE_SIMPLE = Pattern.compile(
        "\\[url](.*?)\\[/url]", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    private val IMG_BBCODE = Pattern.compile(
        "\\[img](.*?)\\[/img]", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    /**
     * Accepts both "[attach]x[/attach]" and "[attach=12]x[/attach]"; the number is not captured.
     */
    private val ATTACH_BBCODE = Pattern.compile(
        "\\[attach(?:=\\d+)?](.*?)\\[/attach]", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    private val QUOTE_BBCODE = Pattern.compile(
        "\\[quote](.*?)\\[/quote]", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    private val B_BBCODE = Pattern.compile(
        "\\[b](.*?)\\[/b]", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    private val I_BBCODE = Pattern.compile(
        "\\[i](.*?)\\[/i]", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    /**
     * Needs src in the opening tag itself plus a closing tag, with group 2 as the body; audio
     * whose only src sits in a nested <source> is left to AUDIO_SOURCE.
     */
    private val AUDIO_HTML = Pattern.compile(
        "<audio[^>]*src=[\"']([^\"']+)[\"'][^>]*>(.*?)</audio>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    private val AUDIO_HTML_SELF = Pattern.compile(
        "<audio[^>]*src=[\"']([^\"']+)[\"'][^>]*/>", Pattern.CASE_INSENSITIVE
    )

    /**
     * Captures the src of a <source> inside an audio element whose opening tag may have no src.
     */
    private val AUDIO_SOURCE = Pattern.compile(
        "<audio[^>]*>.*?<source[^>]*src=[\"']([^\"']+)[\"'][^>]*>.*?</audio>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    /**
     * An anchor counts as audio only when href comes before a class attribute containing audio,
     * mp3, voice or music, e.g. class="voice-msg".
     */
    private val AUDIO_LINK = Pattern.compile(
        "<a[^>]*href=[\"']([^\"']+)[\"'][^>]*class=[\"'][^\"']*(?:audio|mp3|voice|music)[^\"']*[\"'][^>]*>(.*?)</a>",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    /**
     * Audio markup that arrived HTML-escaped; group 1 is the attribute text up to the first "&",
     * group 2 the body.
     */
    private val AUDIO_ESCAPED = Pattern.compile(
        "&lt;audio([^&]*?)&gt;(.*?)&lt;/audio&gt;", Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )

    private val AUDIO_ESCAPED_SELF = Pattern.compile(
        "&lt;audio([^&]*?)/&gt;", Pattern.CASE_INSENSITIVE
    )

    private val BARE_URL = Pattern.compile(
        "(https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+)", Pattern.CASE_INSENSITIVE
    )

    // Group 1 matches a whole tag, group 2 a bare URL outside of tags
    private val TAG_OR_URL = Pattern.compile(
        "(<[^>]*>)|(https?://[\\w\\-.~:/?#\\[\\]@!$&'()*+,;=%]+)", Pattern.CASE_INSENSITIVE
    )

    /**
     * Used with String.matches, so it must cover the whole tag; whitespace must follow the "a", so
     * "<a href=...>" passes while "<abbr>" and "</a>" do not.
     */
    private val ANCHOR_OPEN = Regex("(?is)<a\\s.*")

    // An audio extension that ends a name, as in "play.php?file=a.mp3" but not "www.wave.com"
    private val AUDIO_EXTENSION_END = Regex("\\.(${AUDIO_EXTENSIONS.joinToString("|")})(?![\\w.])")

    /**
     * Rebuilds the whole text on every call, so it can run again on a reused view; onPlayAudio
     * receives the URL and the untruncated description of the tapped audio.
     */
    fun render(
        textView: TextView,
        content: String,
        format: String,
        onPlayAudio: (String, String) -> Unit
    ) {
        val context = textView.context
        // Must run before htmlToSpannable, which reads linkColor for every span it adds.
        linkColor = ContextCompat.getColor(context, R.color.primary)

        val html = when (format.lowercase()) {
            "bbcode" -> bbcodeToHtml(content)
            "html" -> processHtmlContent(content)
            else -> textToHtml(content)
        }

        val spannable = htmlToSpannable(context, html, onPlayAudio)
        textView.text = spannable
        // No highlight is drawn behind a pressed label.
        textView.highlightColor = android.graphics.Color.TRANSPARENT
        // The play labels take taps; the view itself stays unclickable and unfocusable, so a tap
        // beside them still reaches the row.
        textView.movementMethod = PlayLabelMovement
        // Setting a movement method makes a TextView clickable and focusable, so these resets must
        // come after it.
        textView.isClickable = false
        textView.isLongClickable = false
        textView.isFocusable = false
    }

    fun extractLinks(content: String, format: String): List<LinkItem> {
        val html = when (format.lowercase()) {
            "bbcode" -> bbcodeToHtml(content)
            "html" -> processHtmlContent(content)
            else -> textToHtml(content)
        }
        val links = mutableListOf<LinkItem>()

        for (p in listOf(AUDIO_HTML, AUDIO_HTML_SELF)) {
            val m = p.matcher(html)
            while (m.find()) {
                val url = decodeHtmlEntities(m.group(1) ?: "")
                // The self-closing pattern has no body group
                val bodyDesc = if (m.groupCount() >= 2) m.group(2) else null
                val titleDesc = extractAudioTitle(m.group(0) ?: "")
                val desc = if (isValidAudioDesc(bodyDesc)) {
                    decodeHtmlEntities(bodyDesc!!).trim()
                } else {
                    // Falls back to the title attribute, then to the default label.
                    titleDesc.ifEmpty { "音频" }
                }
                if (url.isNotEmpty()) {
                    links.add(LinkItem(url, desc, true))
                }
            }
        }

        // Catches every anchor, including those linkBareUrls made, with group 2 as the text
        // between the tags.
        val linkPattern = Pattern.compile("<a[^>]*href=[\"']([^\"']+)[\"'][^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        val m = linkPattern.matcher(html)
        while (m.find()) {
            val url = decodeHtmlEntities(m.group(1) ?: "")
            val rawDesc = decodeHtmlEntities(m.group(2) ?: "").trim()
            if (url.isNotEmpty()) {
                if (isAudioUrl(url)) {
                    // "播放音频" is the text linkBareUrls writes for bare audio URLs, so it is swapped
                    // for the default description instead of kept.
                    val desc = if (rawDesc.isNotEmpty() && rawDesc != "播放音频") rawDesc else "音频"
                    links.add(LinkItem(url, desc, true))
                    continue
                }
                // A link without text is described by its own URL.
                val desc = rawDesc.ifEmpty { url }
                links.add(LinkItem(url, desc, false))
            }
        }
        return links
    }

    /**
     * Calls transform once per match, left to right, and copies the text between matches
     * unchanged; quoteReplacement makes "$" and "\" in the returned text literal instead of group
     * references.
     */
    private fun replaceAll(pattern: Pattern, input: String, transform: (java.util.regex.Matcher) -> String): String {
        val sb = StringBuffer()
        val m = pattern.matcher(input)
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(transform(m)))
        }
        m.appendTail(sb)
        return sb.toString()
    }

    /**
     * Steps run in a fixed order: BBCode audio forms, links, images, attachments, quotes, bold and
     * italic, then both raw audio tag forms. Bare URLs are linked only after all tags exist, so
     * URLs inside src or href attributes are not wrapped again, and newlines become <br/> last
     * because fromHtml reads a bare newline as a space.
     */
    private fun bbcodeToHtml(text: String): String {
        var result = text

        result = replaceAll(AUDIO_MP3, result) { m ->
            val desc = m.group(1)?.takeIf { it.isNotBlank() } ?: "音频"
            val url = m.group(2) ?: ""
            "<audio src=\"$url\">$desc</audio>"
        }

        result = replaceAll(AUDIO_BBCODE, result) { m ->
            val parts = (m.group(1) ?: "").split("|", limit = 2)
            val url = parts[0].trim()
            val desc = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } ?: "音频"
            "<audio src=\"$url\">$desc</audio>"
        }

        result = replaceAll(URL_BBCODE, result) { m ->
            val url = m.group(1) ?: ""
            val desc = m.group(2) ?: url
            "<a href=\"$url\">$desc</a>"
        }

        result = replaceAll(URL_BBCODE_SIMPLE, result) { m ->
            val url = m.group(1) ?: ""
            "<a href=\"$url\">$url</a>"
        }

        // Images become a text marker, and their URL is gone before bare URL linking runs.
        result = replaceAll(IMG_BBCODE, result) { "[图片]" }

        result = replaceAll(ATTACH_BBCODE, result) { m ->
            val url = m.group(1) ?: ""
            // The label "附件音频" is treated later like the default label and shown as "播放音频".
            if (isAudioUrl(url)) "<audio src=\"$url\">附件音频</audio>" else "[附件]"
        }

        result = replaceAll(QUOTE_BBCODE, result) { m ->
            val text = m.group(1) ?: ""
            "<br/><b>引用：</b><br/>$text<br/>"
        }

        result = replaceAll(B_BBCODE, result) { "<b>${it.group(1)}</b>" }

        result = replaceAll(I_BBCODE, result) { "<i>${it.group(1)}</i>" }

        // Also rewrites the tags made by the two BBCode audio steps above, so entities in their
        // URLs and bodies are decoded here.
        result = replaceAll(AUDIO_HTML, result) { m ->
            val url = decodeHtmlEntities(m.group(1) ?: "")
            val desc = if (isValidAudioDesc(m.group(2))) {
                decodeHtmlEntities(m.group(2)!!).trim()
            } else {
                extractAudioTitle(m.group(0) ?: "").ifEmpty { "音频" }
            }
            "<audio src=\"$url\">$desc</audio>"
        }

        result = replaceAll(AUDIO_HTML_SELF, result) { m ->
            val url = decodeHtmlEntities(m.group(1) ?: "")
            val desc = extractAudioTitle(m.group(0) ?: "").ifEmpty { "音频" }
            "<audio src=\"$url\">$desc</audio>"
        }

        return linkBareUrls(result).replace("\n", "<br/>")
    }

    /**
     * Unescapes escaped audio markup first, then handles BBCode audio and link forms found in HTML
     * posts, then turns <source>-based audio and classed audio anchors into audio tags with src
     * before the final normalization. AUDIO_SOURCE must run before AUDIO_HTML, since AUDIO_HTML
     * only reads src from the opening tag.
     */
    private fun processHtmlContent(text: String): String {
        var result = text

        result = replaceAll(AUDIO_ESCAPED, result) { m ->
            val attrs = m.group(1)?.replace("&quot;", "\"")?.replace("&#39;", "'")?.replace("&amp;", "&") ?: ""
            val bodyDesc = m.group(2)
            val titleDesc = Regex("""\btitle\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE)
                .find(attrs)?.groupValues?.get(1)?.trim() ?: ""
            // Without a src the tag is still produced, with an empty URL.
            val url = Regex("""src=["']([^"']+)["']""").find(attrs)?.groupValues?.get(1) ?: ""
            val desc = if (isValidAudioDesc(bodyDesc)) decodeHtmlEntities(bodyDesc!!).trim() else titleDesc.ifEmpty { "音频" }
            "<audio src=\"$url\">$desc</audio>"
        }

        result = replaceAll(AUDIO_ESCAPED_SELF, result) { m ->
            val attrs = m.group(1)?.replace("&quot;", "\"")?.replace("&#39;", "'")?.replace("&amp;", "&") ?: ""
            val titleDesc = Regex("""\btitle\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE)
                .find(attrs)?.groupValues?.get(1)?.trim() ?: ""
            val url = Regex("""src=["']([^"']+)["']""").find(attrs)?.groupValues?.get(1) ?: ""
            "<audio src=\"$url\">${titleDesc.ifEmpty { "音频" }}</audio>"
        }

        result = replaceAll(AUDIO_MP3, result) { m ->
            val desc = m.group(1)?.takeIf { it.isNotBlank() } ?: "音频"
            val url = m.group(2) ?: ""
            "<audio src=\"$url\">$desc</audio>"
        }

        result = replaceAll(AUDIO_BBCODE, result) { m ->
            val parts = (m.group(1) ?: "").split("|", limit = 2)
            val url = parts[0].trim()
            val desc = parts.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() } ?: "音频"
            "<audio src=\"$url\">$desc</audio>"
        }

        result = replaceAll(URL_BBCODE, result) { m ->
            val url = m.group(1) ?: ""
            val desc = m.group(2) ?: url
            "<a href=\"$url\">$desc</a>"
        }

        result = replaceAll(URL_BBCODE_SIMPLE, result) { m ->
            val url = m.group(1) ?: ""
            "<a href=\"$url\">$url</a>"
        }

        // The whole element, body included, is replaced, and the label is always the default.
        result = replaceAll(AUDIO_SOURCE, result) { m ->
            val url = decodeHtmlEntities(m.group(1) ?: "")
            "<audio src=\"$url\">音频</audio>"
        }

        result = replaceAll(AUDIO_LINK, result) { m ->
            val url = decodeHtmlEntities(m.group(1) ?: "")
            val desc = if (isValidAudioDesc(m.group(2))) decodeHtmlEntities(m.group(2)!!).trim() else "音频"
            "<audio src=\"$url\">$desc</audio>"
        }

        result = replaceAll(AUDIO_HTML, result) { m ->
            val url = decodeHtmlEntities(m.group(1) ?: "")
            val desc = if (isValidAudioDesc(m.group(2))) {
                decodeHtmlEntities(m.group(2)!!).trim()
            } else {
                extractAudioTitle(m.group(0) ?: "").ifEmpty { "音频" }
            }
            "<audio src=\"$url\">$desc</audio>"
        }

        result = replaceAll(AUDIO_HTML_SELF, result) { m ->
            val url = decodeHtmlEntities(m.group(1) ?: "")
            val desc = extractAudioTitle(m.group(0) ?: "").ifEmpty { "音频" }
            "<audio src=\"$url\">$desc</audio>"
        }

        return linkBareUrls(result).replace("\n", "<br/>")
    }

    private fun textToHtml(text: String): String {
        // "&" and "<" are escaped first, so they show as typed instead of being read as markup.
        return linkBareUrls(text.replace("&", "&amp;").replace("<", "&lt;")).replace("\n", "<br/>")
    }

    // Wraps bare URLs in links while leaving existing tags, and the text of existing links, untouched
    private fun linkBareUrls(text: String): String {
        val sb = StringBuffer()
        val m = TAG_OR_URL.matcher(text)
        var inAnchor = false
        while (m.find()) {
            val tag = m.group(1)
            if (tag != null) {
                // Tags pass through unchanged; an opening anchor starts a region where URLs are
                // not linked, and "</a>" ends it.
                if (tag.matches(ANCHOR_OPEN)) inAnchor = true else if (tag.equals("</a>", true)) inAnchor = false
                m.appendReplacement(sb, Matcher.quoteReplacement(tag))
                continue
            }
            // A URL that is already the text of a link stays as it is (it is appended with the next part).
            if (inAnchor) continue
            val url = m.group(2) ?: continue
            val replacement = if (isAudioUrl(url)) {
                "<a href=\"$url\">播放音频</a>"
            } else {
                "<a href=\"$url\">$url</a>"
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement))
        }
        m.appendTail(sb)
        return sb.toString()
    }

    /**
     * Only these six entities are decoded; others such as "&#34;" stay as written.
     */
    fun decodeHtmlEntities(text: String): String {
        // "&amp;" is decoded first, so "&amp;lt;" ends up as "<" after this one call.
        return text.replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&nbsp;", " ")
    }

    /**
     * Returns the first title attribute in the given text, decoded and trimmed, or "" when there
     * is none, which callers turn into the default label with ifEmpty; \b keeps "subtitle=" from
     * matching.
     */
    fun extractAudioTitle(tagContent: String): String {
        val titleMatch = Regex("""\btitle\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE).find(tagContent)
        return titleMatch?.groupValues?.get(1)?.let { decodeHtmlEntities(it).trim() } ?: ""
    }

    /**
     * True only if the text is non-blank after decoding. "&nbsp;" alone decodes to a space, trims
     * to empty, and returns false.
     */
    fun isValidAudioDesc(desc: String?): Boolean {
        if (desc == null) return false
        val cleaned = decodeHtmlEntities(desc).trim()
        return cleaned.isNotEmpty()
    }

    fun isAudioUrl(url: String): Boolean {
        val lower = url.lowercase()
        val baseUrl = lower.substringBefore("?").substringBefore("#")
        val ext = baseUrl.substringAfterLast('.', "")
        if (ext in AUDIO_EXTENSIONS) return true
        return AUDIO_EXTENSION_END.containsMatchIn(lower)
    }

    /**
     * Audio tags become numbered placeholders, fromHtml parses the rest, then each placeholder is
     * replaced by a colored play label carrying a PlayAudioSpan; afterwards every URLSpan is
     * removed, audio links are relabeled and made playable, and ordinary links keep only a color.
     */
    private fun htmlToSpannable(
        context: Context,
        html: String,
        onPlayAudio: (String, String) -> Unit
    ): SpannableStringBuilder {
        val audioPlaceholders = mutableListOf<Pair<String, String>>()
        var processedHtml = html

        // Swap audio tags for placeholders, since fromHtml drops them
        processedHtml = replaceAll(AUDIO_HTML, processedHtml) { m ->
            val url = decodeHtmlEntities(m.group(1) ?: "")
            val desc = if (isValidAudioDesc(m.group(2))) {
                decodeHtmlEntities(m.group(2)!!).trim()
            } else {
                extractAudioTitle(m.group(0) ?: "").ifEmpty { "音频" }
            }
            // The index is the list size before adding, so numbers run 0, 1, 2 across both
            // patterns and match the list positions used below.
            val idx = audioPlaceholders.size
            audioPlaceholders.add(url to desc)
            "@@AUDIO_$idx@@"
        }
        processedHtml = replaceAll(AUDIO_HTML_SELF, processedHtml) { m ->
            val url = decodeHtmlEntities(m.group(1) ?: "")
            val desc = extractAudioTitle(m.group(0) ?: "").ifEmpty { "音频" }
            val idx = audioPlaceholders.size
            audioPlaceholders.add(url to desc)
            "@@AUDIO_$idx@@"
        }

        val parsed = HtmlCompat.fromHtml(processedHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)

        // Copying into a builder keeps the spans fromHtml made and allows the text edits below.
        val builder = SpannableStringBuilder(parsed)

        audioPlaceholders.forEachIndexed { idx, (url, desc) ->
            val placeholder = "@@AUDIO_$idx@@"
            val audioDesc = desc.trim()
            // Example: a 40-character description shows its first 30 characters plus an ellipsis
            // after "播放 ".
            val displayDesc = if (audioDesc.length > 30) audioDesc.take(30) + "\u2026" else audioDesc
            val linkText = if (audioDesc.isEmpty() || audioDesc == "音频" || audioDesc == "附件音频") {
                "播放音频"
            } else {
                "播放 $displayDesc"
            }
            // Searched afresh each time because earlier replacements shift offsets; the closing
            // "@@" keeps "@@AUDIO_1@@" from matching inside "@@AUDIO_10@@". A placeholder fromHtml
            // did not keep gets no label.
            val start = builder.indexOf(placeholder)
            if (start >= 0) {
                val end = start + placeholder.length
                builder.replace(start, end, linkText)
                val linkEnd = start + linkText.length
                builder.setSpan(
                    ForegroundColorSpan(linkColor),
                    start, linkEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // The span gets the full description, not the shortened label.
                builder.setSpan(PlayAudioSpan(url, desc, onPlayAudio), start, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        val urlSpans = builder.getSpans(0, builder.length, URLSpan::class.java)
        // Handled from last to first, so replacing one link's text does not move the offsets of
        // links still to come.
        for (span in urlSpans.sortedByDescending { builder.getSpanStart(it) }) {
            val start = builder.getSpanStart(span)
            val end = builder.getSpanEnd(span)
            val flags = builder.getSpanFlags(span)
            val url = decodeHtmlEntities(span.url)

            // The URLSpan is removed and a ForegroundColorSpan is put back; audio links also get a
            // span that plays them when tapped.
            builder.removeSpan(span)

            if (isAudioUrl(url)) {
                val displayText = builder.subSequence(start, end).toString()
                val linkText = if (displayText == url || displayText.isBlank()) {
                    "播放音频"
                } else if (displayText == "播放音频") {
                    "播放音频"
                } else {
                    "播放 $displayText"
                }

                // Only the text "播放音频" equals its own label, so it is the one case left in place.
                if (linkText != displayText) {
                    builder.replace(start, end, linkText)
                    val newEnd = start + linkText.length
                    builder.setSpan(
                        ForegroundColorSpan(linkColor),
                        start, newEnd,
                        flags
                    )
                } else {
                    builder.setSpan(
                        ForegroundColorSpan(linkColor),
                        start, end,
                        flags
                    )
                }
                // The default label maps back to the default description; any other label passes
                // the original link text.
                val desc = if (linkText == "播放音频") "音频" else displayText
                builder.setSpan(PlayAudioSpan(url, desc, onPlayAudio), start, start + linkText.length, flags)
            } else {
                // Ordinary links keep only their color; with the URLSpan gone, no span reacts to a
                // tap on them in this view.
                builder.setSpan(
                    ForegroundColorSpan(linkColor),
                    start, end,
                    flags
                )
            }
        }

        return builder
    }

    /**
     * Calls back with the URL and description it was built with; the empty updateDrawState also
     * keeps ClickableSpan from underlining the label.
     */
    private class PlayAudioSpan(
        private val url: String,
        private val desc: String,
        private val onPlayAudio: (String, String) -> Unit
    ) : ClickableSpan() {
        override fun onClick(widget: View) = onPlayAudio(url, desc)
        // The label keeps the look its color span gives it.
        override fun updateDrawState(ds: TextPaint) {}
    }

    /** Takes a touch only where it lands on a play label; any other touch goes on to the row. */
    private object PlayLabelMovement : LinkMovementMethod() {
        /**
         * Maps the touch to a character offset in layout coordinates by removing padding and
         * adding scroll. Returning false leaves the event unconsumed for the parent row; when a
         * span is hit, LinkMovementMethod runs its onClick on release.
         */
        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            // Before the first layout there is no text position to test, so no touch is taken.
            val layout = widget.layout ?: return false
            val line = layout.getLineForVertical(event.y.toInt() - widget.totalPaddingTop + widget.scrollY)
            val offset = layout.getOffsetForHorizontal(line, event.x - widget.totalPaddingLeft + widget.scrollX)
            return buffer.getSpans(offset, offset, ClickableSpan::class.java).isNotEmpty() &&
                super.onTouchEvent(widget, buffer, event)
        }
    }
}
