/*
 * Sends a GET and parses the JSON object reply into a map, wrapping any failure in a Result.
 * Absolute http URLs are used as given, and other paths get baseUrl prepended.
 */
package com.branovo.plugin.bangmang

import java.io.IOException

import okhttp3.Request

// Result 化 GET 请求（HTTP/JSON 错误显式区分）
@Suppress("UNCHECKED_CAST")
internal fun BangmangPlugin.httpGetResult(path: String): Result<Map<String, Any>> {
    return runCatching {
        val url = if (path.startsWith("http")) path else "$baseUrl$path"
        val request = Request.Builder()
            .url(url)
            .apply { if (token.isNotEmpty()) header("Authorization", token) }
            .get().build()
        val response = okHttpClient.newCall(request).execute()
        // The body is read before the status check, so a null body is reported as an empty
        // response instead of its HTTP code.
        val body = response.body?.string()
            ?: throw IOException("服务器返回空响应")
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        // 非对象 JSON 不得 ClassCastException，显式抛 IOException
        gson.fromJson(body, Map::class.java) as? Map<String, Any>
            ?: throw IOException("服务器返回格式异常: ${body.take(100)}")
    }
}
