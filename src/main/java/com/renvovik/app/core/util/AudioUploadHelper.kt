/*
 * Uploads an audio file chosen by Uri as a multipart POST, then leads the user through dialogs
 * that end with an audio tag inserted at the cursor of the target EditText. uploadAudio is the
 * entry point. It shows a progress dialog and runs uploadAudioWithProgress on the IO dispatcher.
 * On success it chains a short processing dialog, a read-only link dialog and a description
 * dialog, whose confirmation calls insertAudioToEditor. Upload failures such as an unreadable Uri,
 * a missing body, a non-2xx status or JSON without "url" all reach one catch that dismisses the
 * progress dialog and reports the message. Each step is also announced through speak.
 */
package com.renvovik.app.core.util

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.core.base.BaseActivity
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * 音频上传助手
 */
class AudioUploadHelper(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val pluginId: String,
    private val targetEditText: EditText
) {
    /**
     * The write timeout is longer than the others because the whole audio file is sent in the
     * request body.
     */
    private val uploadClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun uploadAudio(uri: Uri) {
        // The dialog is not cancelable, so it stays up until the success path or the catch
        // dismisses it.
        val progressDialog = ProgressDialog(context).apply {
            setTitle("上传音频")
            setMessage("正在上传 0%")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            max = 100
            progress = 0
            show()
        }
        speak("正在上传音频，请稍候")

        // The launched coroutine runs on the scope's own dispatcher, and only the upload and the
        // pause are moved to IO, so the dialogs, toasts and speak calls run on the caller's
        // dispatcher.
        coroutineScope.launch {
            try {
                val audioUrl = withContext(Dispatchers.IO) {
                    uploadAudioWithProgress(uri, progressDialog)
                }
                progressDialog.dismiss()
                Toast.makeText(context, "音频已上传", Toast.LENGTH_SHORT).show()
                speak("音频已上传")

                val generatingDialog = ProgressDialog(context).apply {
                    setTitle("处理中")
                    setMessage("正在生成音频链接，请稍候...")
                    setCancelable(false)
                    show()
                }
                speak("正在生成音频链接，请稍候")

                // This is a fixed half-second pause so the processing dialog is visible before the
                // link dialog replaces it.
                withContext(Dispatchers.IO) {
                    delay(500)
                }

                generatingDialog.dismiss()
                Toast.makeText(context, "已生成音频链接", Toast.LENGTH_SHORT).show()
                speak("已生成音频链接")
                showLinkGeneratedDialog(audioUrl)

            } catch (e: Exception) {
                progressDialog.dismiss()
                Toast.makeText(context, "上传失败：${e.message}", Toast.LENGTH_LONG).show()
                speak("上传失败：${e.message}")
            }
        }
    }

    /**
     * Returns the "url" string from the JSON response, and throws on any read, network, HTTP or
     * parse failure. The dialog is updated only from the Main dispatcher.
     */
    internal suspend fun uploadAudioWithProgress(uri: Uri, progressDialog: ProgressDialog): String =
        withContext(Dispatchers.IO) {
            // The Uri content is copied to a cache file named with the current millisecond time,
            // so the request body is built from a file of known length.
            val tempFile = File(context.cacheDir, "upload_${System.currentTimeMillis()}.tmp")
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            } ?: throw Exception("无法读取文件")

            // A missing MIME type falls back to audio/mpeg, which also makes the extension fall
            // back to .mp3.
            val mimeType = context.contentResolver.getType(uri) ?: "audio/mpeg"
            var fileName = getFileName(uri)
            // An extension is added only when there is no name or no dot in it. For example, a
            // name of "recording" with type "audio/ogg" becomes "audio.ogg". The checks run in
            // order, so "audio/mp4" gives ".m4a" and "audio/mpeg" gives ".mp3".
            if (fileName == null || !fileName.contains(".")) {
                val ext = when {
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
                fileName = "audio$ext"
            }

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName,
                    tempFile.asRequestBody(mimeType.toMediaTypeOrNull()))
                .build()

            val request = Request.Builder()
                .url("https://uploads.example/upload")
                .header("X-Upload-Token", "YOUR_UPLOAD_TOKEN")
                .post(requestBody)
                .build()

            // 上传期间模拟进度，最多到90%
            val progressJob = launch {
                // The fake progress rises by 3 every 300 ms, so it reaches its 90 cap after 30
                // steps, about 9 seconds. It then stops until the response lets the code jump to
                // 100.
                var progress = 0
                while (progress < 90) {
                    delay(300)
                    progress = (progress + 3).coerceAtMost(90)
                    withContext(Dispatchers.Main) {
                        progressDialog.progress = progress
                        progressDialog.setMessage("正在上传 $progress%")
                    }
                }
            }
            // execute() blocks this IO thread while progressJob keeps running in the same scope.
            // It is cancelled only after the response returns.
            // The copy has been sent once the response arrives; it goes on failure too.
            val response = try { uploadClient.newCall(request).execute() } finally { tempFile.delete() }
            // Cancelling here stops the loop from writing a stale value after the 100% update
            // below.
            progressJob.cancel()

            withContext(Dispatchers.Main) {
                progressDialog.progress = 100
                progressDialog.setMessage("正在上传 100%")
            }

            // The body is read before the status check, so a non-2xx reply with a body fails with
            // its HTTP code, while a missing body fails with the no-response message whatever the
            // status.
            val respBody = response.body?.string() ?: throw Exception("服务器无响应")

            if (!response.isSuccessful) {
                throw Exception("上传失败：HTTP ${response.code}")
            }

            val json = JSONObject(respBody)
            // getString throws if "url" is absent, and that exception reaches the catch in
            // uploadAudio.
            json.getString("url")
        }

    private fun getFileName(uri: Uri): String? {
        var result: String? = null
        // Only content Uris are queried for DISPLAY_NAME. Other schemes, or a query with no row or
        // column, fall back to the last path segment, which can still be null.
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) result = cursor.getString(index)
                }
            }
        }
        if (result == null) {
            result = uri.path?.substringAfterLast('/')
        }
        return result
    }

    private fun showLinkGeneratedDialog(audioUrl: String) {
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }

        val etUrl = EditText(context).apply {
            setText(audioUrl)
            // The field is disabled, so the generated link is shown but cannot be edited.
            isEnabled = false
            hint = "音频链接地址（已自动生成）"
            minHeight = 120
            contentDescription = "音频链接已自动生成"
        }
        layout.addView(etUrl)

        AlertDialog.Builder(context)
            .setTitle("音频链接已生成")
            .setMessage("系统已自动生成音频链接并填入下方编辑框")
            .setView(layout)
            .setCancelable(false)
            .setPositiveButton("下一步") { _, _ ->
                speak("请填写音频描述")
                // The link dialog leads only forward, so the description dialog is the only way to
                // go on.
                showAudioDescriptionDialog(audioUrl)
            }
            .show()
    }

    private fun showAudioDescriptionDialog(audioUrl: String) {
        val etDescription = EditText(context).apply {
            hint = "请输入音频描述名称"
            minLines = 1
            minHeight = 120
        }

        AlertDialog.Builder(context)
            .setTitle("填写音频描述")
            .setMessage("请为音频添加描述名称，以便其他用户了解内容")
            .setView(etDescription)
            .setCancelable(false)
            .setPositiveButton("确定") { _, _ ->
                val description = etDescription.text.toString().trim()
                // An empty or blank description shows a prompt and leaves the click handler, and
                // nothing is inserted.
                if (description.isEmpty()) {
                    Toast.makeText(context, "请输入音频描述", Toast.LENGTH_SHORT).show()
                    speak("请输入音频描述")
                    return@setPositiveButton
                }
                insertAudioToEditor(audioUrl, description)
            }
            .setNegativeButton("取消") { _, _ ->
                speak("已取消插入音频")
            }
            .show()

        // Focus is requested after show so the description field is ready for input.
        etDescription.requestFocus()
    }

    private fun insertAudioToEditor(audioUrl: String, description: String) {
        val adapter = PluginManager.getInstance().getForumAdapter(pluginId)
        // When no adapter is registered for pluginId, or it yields null, a plain "🎵 description
        // (url)" text is used instead.
        val audioTag = adapter?.formatAudio(audioUrl, description) ?: "🎵 $description ($audioUrl)"

        val start: Int = targetEditText.selectionStart
        val end: Int = targetEditText.selectionEnd
        // The selection can run backwards, so the ends are ordered first. For example, start 10
        // and end 4 replace the range 4 to 10, while equal values insert at the cursor.
        val min = minOf(start, end)
        val max = maxOf(start, end)
        targetEditText.text.replace(min, max, audioTag)

        Toast.makeText(context, "音频已插入编辑器", Toast.LENGTH_SHORT).show()
        speak("音频已插入编辑器")
    }

    // 通过反射调用BaseActivity的speak方法
    private fun speak(text: String) {
        // speak is called by reflection on BaseActivity with the flag true. For any other kind of
        // Context it does nothing.
        if (context is BaseActivity) {
            val method = BaseActivity::class.java.getDeclaredMethod("speak", String::class.java, Boolean::class.javaPrimitiveType)
            method.isAccessible = true
            method.invoke(context, text, true)
        }
    }
}
