/*
 * Shows the installed version and ties each button of the about screen to one action. The actions
 * are a manual update check through UpdateManager, the version history screen, browser pages, the
 * guide dialog, QQ, copying the app name and saving the QR image. The QR image is decoded from
 * assets on a background thread and handed to the view through runOnUiThread. qrBitmap stays null
 * until that has happened, and the save button only saves once it is set.
 */
package com.renvovik.app.ui

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.renvovik.app.R
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.util.UpdateManager
import com.renvovik.app.databinding.ActivityAboutBinding
import kotlinx.coroutines.launch

/**
 * 关于我们：版本号、检查更新、历史版本、隐私政策与用户协议、官网、使用指南、联系方式与二维码
 */
class AboutActivity : BaseActivity() {

    private lateinit var binding: ActivityAboutBinding
    private lateinit var updateManager: UpdateManager
    private var qrBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "关于我们"

        updateManager = UpdateManager(this)
        binding.tvAboutVersion.text = "v${updateManager.getCurrentVersionName()}"

        binding.btnAboutCheckUpdate.setOnClickListener {
            speak("正在检查更新", true)
            // Runs in lifecycleScope, so the check is cancelled if the screen is destroyed first.
            // Its toast or dialog appears when the check ends.
            lifecycleScope.launch { updateManager.checkManually(this@AboutActivity) }
        }
        binding.btnViewVersionHistory.setOnClickListener {
            startActivity(Intent(this, VersionHistoryActivity::class.java))
        }
        binding.btnPrivacy.setOnClickListener { openUrl("https://app-site.example/privacy.html") }
        binding.btnAgreement.setOnClickListener { openUrl("https://app-site.example/agreement.html") }
        binding.btnOfficialWebsite.setOnClickListener { openUrl("https://app-site.example/") }
        binding.btnGuide.setOnClickListener {
            AlertDialog.Builder(this).setTitle("使用指南").setMessage(MainActivity.TUTORIAL_TEXT)
                .setPositiveButton("我知道了", null).show()
        }
        // Both QQ buttons open the same app.
        binding.btnJoinGroup.setOnClickListener { openApp("com.tencent.mobileqq", "QQ") }
        binding.btnContactQQ.setOnClickListener { openApp("com.tencent.mobileqq", "QQ") }
        binding.btnCopyName.setOnClickListener {
            val name = getString(R.string.app_name)
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(name, name))
            toastAndSpeak("已复制名称：$name")
        }
        binding.btnSaveQrcode.setOnClickListener {
            // A click before the background decode has finished only gives the not-loaded message.
            if (qrBitmap != null) saveBitmap(qrBitmap!!, "qrcode.png") else toastAndSpeak("二维码尚未加载完成")
        }
        Thread {
            try {
                // decodeStream returns null for data it can't decode. That leaves qrBitmap null
                // and the view empty, without the failure toast.
                qrBitmap = assets.open("about/qrcode.png").use { BitmapFactory.decodeStream(it) }
                runOnUiThread { binding.ivQrcode.setImageBitmap(qrBitmap) }
            } catch (e: Exception) {
                runOnUiThread { toastAndSpeak("二维码加载失败") }
            }
        }.start()

        speak("关于我们，当前版本v${updateManager.getCurrentVersionName()}", true)
    }

    /**
     * Any failure to start a viewer, such as no app handling the link, is ignored without a
     * message.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {}
    }
}
