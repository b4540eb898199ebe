/*
 * Runs the blocking upload on the IO dispatcher and dismisses the progress dialog on both
 * outcomes. With a fixed name the audio is inserted at once; otherwise the user is asked to
 * confirm a name. Failures are shown in a toast and spoken.
 */
package com.renvovik.app.ui

import android.app.ProgressDialog
import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PostActivity.uploadFile(uploadName: String, file: File, fixedName: Boolean, presetName: String, requireName: Boolean, progressDialog: ProgressDialog) {
    try {
        val uploadedUrl = withContext(Dispatchers.IO) { uploadAudioFile(uploadName, file) }
        progressDialog.dismiss()
        if (fixedName) {
            insertAudio(uploadedUrl, presetName)
        } else {
            speak("上传成功，请确认音频名称", true)
            showAudioNameDialog(uploadedUrl, presetName, requireName)
        }
    } catch (e: Exception) {
        progressDialog.dismiss()
        Toast.makeText(this, "上传失败：${e.message}", Toast.LENGTH_LONG).show()
        speak("上传失败：${e.message}", true)
    }
}
