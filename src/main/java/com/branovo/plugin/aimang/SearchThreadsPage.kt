/*
 * Scrapes thread links from the forum's mobile search page into ThreadItems. For page > 1 it makes
 * two requests, with a 1.5 s pause between them.
 */
package com.branovo.plugin.aimang

import com.mineto.forum.plugin.base.model.ThreadItem

import java.net.URLEncoder

import org.jsoup.Jsoup

// 服务器端站内搜索；第 2 页起复用首页返回的 searchid 翻页
internal fun AimangPlugin.searchThreadsPage(keyword: String, page: Int): List<ThreadItem> {
    // URLEncoder turns the keyword into percent-encoded GBK bytes, with spaces becoming "+".
    val kw = URLEncoder.encode(keyword, "GBK")
    var html = httpGet("${baseUrl}search.php?mod=forum&srchtxt=$kw&searchsubmit=yes&mobile=2")
    if (page > 1) {
        val sidM = Regex("""searchid=(\d+)""").find(html)
        // If no searchid matches, the first page's results are returned.
        if (sidM != null) {
            Thread.sleep(1500)
            html = httpGet("${baseUrl}search.php?mod=forum&searchid=${sidM.groupValues[1]}&page=$page&orderby=lastpost&ascdesc=desc&searchsubmit=yes&mobile=2")
        }
    }
    val doc = Jsoup.parse(html)
    val threads = mutableListOf<ThreadItem>()
    doc.select("div.threadlist li a[href*=viewthread]").forEach { a ->
        try {
            // Links without a tid are skipped and empty titles are dropped. A missing span.by
            // gives the author "匿名".
            val tid = Regex("""[?&]tid=(\d+)""").find(a.attr("href"))?.groupValues?.get(1) ?: return@forEach
            val title = a.text().trim()
            if (title.isNotEmpty()) threads.add(ThreadItem(tid = tid, title = title, authorName = a.closest("li")?.selectFirst("span.by")?.text()?.trim() ?: "匿名"))
        } catch (_: Exception) {}
    }
    return threads
}
