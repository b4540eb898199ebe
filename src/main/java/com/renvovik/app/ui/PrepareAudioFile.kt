/*
 * Copies the audio behind a content URI into a timestamped cache file and returns that file with a
 * name to upload it under. When the display name has no dot, the reported MIME type supplies the
 * extension, and that type falls back to audio/mpeg.
 */
package com.renvovik.app.ui

import android.net.Uri
import java.io.File
import java.io.FileOutputStream

fun PostActivity.prepareAudioFile(uri: Uri): Pair<File, String> {
    val tempFile = File(cacheDir, "upload_${System.currentTimeMillis()}.tmp")
    // A null input stream throws before any output file is opened.
    contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(tempFile).use { output -> input.copyTo(output) }
    } ?: throw Exception("无法读取文件")
    val mimeType = contentResolver.getType(uri) ?: "audio/mpeg"
    val originalName = getFileName(uri)
    // Names without an extension are replaced by "audio" plus an extension guessed from the MIME type
    val fileName = if (originalName != null && originalName.contains(".")) originalName else "audio" + when {
        // Checks run in order and ignore case, so audio/mp4 gives audio.m4a.
        mimeType.contains("mpeg", true) || mimeType.contains("mp3", true) -> ".mp3"
        mimeType.contains("wav", true) -> ".wav"
        mimeType.contains("mp4", true) || mimeType.contains("m4a", true) -> ".m4a"
        mimeType.contains("aac", true) -> ".aac"
        mimeType.contains("ogg", true) -> ".ogg"
        mimeType.contains("flac", true) -> ".flac"
        mimeType.contains("wma", true) -> ".wma"
        mimeType.contains("amr", true) -> ".amr"
        mimeType.contains("opus", true) -> ".opus"
        else -> ".mp3"
    }
    return Pair(tempFile, fileName)
}
