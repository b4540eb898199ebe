/*
 * Builds a signature tail for post content in HTML, plain-text or BBCode form. init loads a saved
 * text and URL; until then, or while a saved value is empty, each getter falls back to its
 * built-in default.
 */
package com.mineto.forum.plugin.base.util

import android.content.Context

object TailManager {
    private const val DEFAULT_TAIL_TEXT = "本帖来自论坛广场APP"
    private const val DEFAULT_TAIL_URL = "https://app-tail.example"

    private var customText: String = ""
    private var customUrl: String = ""

    fun init(context: Context) {
        try {
            val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            customText = prefs.getString("tail_text", "") ?: ""
            customUrl = prefs.getString("tail_url", "") ?: ""
        } catch (_: Exception) {}
    }

    /**
     * ifEmpty also catches a stored empty string, so clearing the setting brings back the default.
     */
    fun tailText(): String = customText.ifEmpty { DEFAULT_TAIL_TEXT }
    fun tailUrl(): String = customUrl.ifEmpty { DEFAULT_TAIL_URL }

    fun appendTail(content: String): String {
        val tail = """<p><a href="${tailUrl()}">${tailText()}</a></p>"""
        return "$content\n\n$tail"
    }

    fun appendTailPlain(content: String): String {
        return "$content\n\n${tailText()}"
    }

    fun appendTailBBCode(content: String): String {
        val tail = "[url=${tailUrl()}]${tailText()}[/url]"
        return "$content\n\n$tail"
    }
}
