/*
 * Sends a file as a multipart "file" field and returns the "url" value from the server's JSON
 * reply. The part's content type is picked from the upload name's extension.
 */
package com.renvovik.app.ui

import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

fun PostActivity.uploadAudioFile(uploadName: String, file: File): String {
    // Matching is case-sensitive, so a name ending in .M4A falls through to audio/mpeg.
    val mimeType = when {
        uploadName.endsWith(".m4a") -> "audio/mp4"
        uploadName.endsWith(".wav") -> "audio/wav"
        uploadName.endsWith(".aac") -> "audio/aac"
        uploadName.endsWith(".ogg") || uploadName.endsWith(".opus") -> "audio/ogg"
        uploadName.endsWith(".flac") -> "audio/flac"
        uploadName.endsWith(".wma") -> "audio/x-ms-wma"
        uploadName.endsWith(".amr") -> "audio/amr"
        else -> "audio/mpeg"
    }
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", uploadName, file.readBytes().toRequestBody(mimeType.toMediaTypeOrNull()))
        .build()
    val request = Request.Builder()
        .url("https://files.example/upload")
        .header("X-Upload-Token", "UPLOAD_TOKEN_PLACEHOLDER")
        .post(body)
        .build()
    val response = uploadClient.newCall(request).execute()
    val bodyStr = response.body?.string() ?: throw Exception("服务器无响应")
    // The file is deleted once a body is read, even when the status is an HTTP error.
    file.delete()
    if (!response.isSuccessful) throw Exception("上传失败：HTTP ${response.code}")
    return JSONObject(bodyStr).getString("url")
}
