/*
 * PUTs a JSON string to baseUrl plus path and wraps the parsed JSON object reply, or any failure,
 * in a Result.
 */
package com.branovo.plugin.bangmang

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Result 化 PUT 请求（不带 Authorization 头）
@Suppress("UNCHECKED_CAST")
internal fun BangmangPlugin.httpPutResult(jsonBody: String, path: String): Result<Map<String, Any>> {
    return runCatching {
        val body = jsonBody.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl$path")
            .put(body)
            .build()
        val response = okHttpClient.newCall(request).execute()
        // A missing body is reported before the HTTP status is checked.
        val respBody = response.body?.string()
            ?: throw IOException("服务器返回空响应")
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        // Malformed JSON makes gson throw, and runCatching captures that exception just like the
        // IOExceptions.
        gson.fromJson(respBody, Map::class.java) as? Map<String, Any>
            ?: throw IOException("服务器返回格式异常")
    }
}
