package com.mineto.forum.plugin.base.parser

import java.net.URL
import java.net.URLDecoder

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.safety.Safelist

/**
 * Jsoup 解析工具类
 * 用于解析论坛响应内容
 */
object JsoupParser {

    /**
     * 解析 HTML 文档
     */
    fun parse(html: String, baseUri: String = ""): Document {
        return Jsoup.parse(html, baseUri)
    }

    /**
     * 获取可读文本内容
     * 去除HTML标签和脚本，保留文本
     */
    fun getReadableText(el: Element?): String {
        // Mutates el. Literal \n markers survive text(), which collapses real newlines, and become
        // line breaks afterwards.
        if (el == null) return ""

        // 移除不需要的元素
        el.select("script, style, noscript").remove()

        // 将 BR 转换为换行
        el.select("br").append("\\n")

        // 将 p 和 div 标签作为块级元素处理
        el.select("p, div").append("\\n")

        // 获取纯文本
        val text = el.text()

        // 清理多余空白
        return text.replace("\\n", "\n")
            .trim()
    }

    /**
     * 提取 URL 的绝对路径
     */
    fun getAbsoluteUrl(href: String, baseUri: String): String {
        return try {
            // Resolved as a browser does: base /forum/list.php?page=2 with t/1 gives /forum/t/1.
            URL(URL(baseUri), href).toString()
        } catch (e: Exception) {
            href
        }
    }

    /**
     * 从 URL 中提取参数
     */
    fun getUrlParam(url: String, key: String): String? {
        return try {
            val u = URL(url)
            // First matching pair wins, and only its value is decoded.
            u.query?.split("&")
                ?.firstOrNull { it.startsWith("$key=") }
                ?.substringAfter("=")
                ?.let { URLDecoder.decode(it, "UTF-8") }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 清理HTML内容，保留安全的基本标签
     */
    fun cleanHtml(html: String): String {
        return Jsoup.clean(html, Safelist.relaxed())
    }

    /**
     * 提取数字
     */
    fun extractNumber(text: String): Int {
        // Takes the first digit run, so "page 12 of 30" gives 12. Returns 0 when there is none or
        // it exceeds Int range.
        return """\d+""".toRegex().find(text)?.value?.toIntOrNull() ?: 0
    }
}
