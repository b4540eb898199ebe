package com.renvovik.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.util.UpdateManager
import com.renvovik.app.databinding.ActivityAboutBinding
import kotlinx.coroutines.launch

/**
 * 关于我们：版本号、检查更新、历史版本、隐私政策与用户协议、官网
 */
class AboutActivity : BaseActivity() {

    private lateinit var binding: ActivityAboutBinding
    private lateinit var updateManager: UpdateManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "关于我们"

        updateManager = UpdateManager(this)
        binding.tvAboutVersion.text = "v${updateManager.getCurrentVersionName()}"

        binding.btnAboutCheckUpdate.setOnClickListener {
            speak("正在检查更新", true)
            lifecycleScope.launch { updateManager.checkManually(this@AboutActivity) }
        }
        binding.btnViewVersionHistory.setOnClickListener {
            startActivity(Intent(this, VersionHistoryActivity::class.java))
        }
        binding.btnPrivacy.setOnClickListener { openUrl("https://app-site.example/privacy.html") }
        binding.btnAgreement.setOnClickListener { openUrl("https://app-site.example/agreement.html") }
        binding.btnOfficialWebsite.setOnClickListener { openUrl("https://app-site.example/") }

        speak("关于我们，当前版本v${updateManager.getCurrentVersionName()}", true)
    }

    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {}
    }
}
