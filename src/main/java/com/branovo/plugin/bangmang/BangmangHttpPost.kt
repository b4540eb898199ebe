/*
 * POSTs a JSON string to baseUrl plus path and returns the reply, parsed as a JSON object map,
 * inside a Result.
 */
package com.branovo.plugin.bangmang

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

@Suppress("UNCHECKED_CAST")
internal fun BangmangPlugin.httpPostResult(jsonBody: String, path: String): Result<Map<String, Any>> {
    return runCatching {
        val body = jsonBody.toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$baseUrl$path")
            .apply { if (token.isNotEmpty()) header("Authorization", token) }
            .post(body).build()
        val response = okHttpClient.newCall(request).execute()
        val respBody = response.body?.string()
            ?: throw IOException("服务器返回空响应")
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        // Valid JSON that is not an object fails as an IOException rather than a cast error. An
        // empty body parses to null and fails here too.
        gson.fromJson(respBody, Map::class.java) as? Map<String, Any>
            ?: throw IOException("服务器返回格式异常")
    }
}
