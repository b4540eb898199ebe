/*
 * The settings screen binds its switches and buttons to stored preferences and reports each change
 * through speak, sometimes with a Toast as well. Dark mode goes through ThemeManager, and updates
 * through UpdateManager. Thread-detail options are kept in thread_detail_prefs and the rest in
 * app_settings. Each control's initial state is read from storage before its listener is attached.
 * The reply-jump button shares a local helper with its dialog, so its label always shows the
 * stored choice.
 */
package com.renvovik.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.mineto.forum.plugin.base.util.TailManager
import com.renvovik.app.R
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.util.ThemeManager
import com.renvovik.app.core.util.UpdateManager

import kotlinx.coroutines.launch

class SettingsActivity : BaseActivity() {

    private lateinit var switchDarkMode: Switch
    private lateinit var btnCheckUpdate: Button
    private lateinit var btnAbout: Button
    private lateinit var btnBack: Button
    /**
     * These two lateinit views are assigned further down in onCreate, before their first use;
     * reading them earlier would throw.
     */
    private lateinit var switchPositionMemory: Switch
    private lateinit var btnReplyJump: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        switchDarkMode = findViewById(R.id.switchDarkMode)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)
        btnAbout = findViewById(R.id.btnAbout)
        btnBack = findViewById(R.id.btnBack)

        // The switch is set before the listener is attached, so restoring the state does not call
        // setDarkMode or speak.
        switchDarkMode.isChecked = ThemeManager.isDarkMode()
        switchDarkMode.setOnCheckedChangeListener { _, isChecked ->
            ThemeManager.setDarkMode(isChecked)
            val msg = if (isChecked) "深色模式已开启" else "深色模式已关闭"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            speak(msg, true)
        }

        btnCheckUpdate.setOnClickListener {
            speak("正在检查更新", true)
            // checkManually runs in lifecycleScope, so the coroutine is tied to this activity's
            // lifecycle rather than outliving it.
            lifecycleScope.launch {
                UpdateManager(this@SettingsActivity).checkManually(this@SettingsActivity)
            }
        }

        btnAbout.setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        // 黑名单管理
        findViewById<Button>(R.id.btnBlacklist).setOnClickListener {
            startActivity(Intent(this, BlacklistActivity::class.java))
        }

        btnBack.setOnClickListener {
            finish()
        }

        // 帖子详情相关设置存 thread_detail_prefs，其余存 app_settings
        val detailPrefs = getSharedPreferences("thread_detail_prefs", MODE_PRIVATE)
        val appPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)

        // 震动反馈开关
        val switchVibration = findViewById<Switch>(R.id.switchVibration)
        // If the key is absent, vibration shows as on, while enter-to-send further down shows as
        // off.
        switchVibration.isChecked = appPrefs.getBoolean("vibration_enabled", true)
        switchVibration.setOnCheckedChangeListener { _, isChecked ->
            appPrefs.edit().putBoolean("vibration_enabled", isChecked).apply()
            speak(if (isChecked) "震动反馈已开启" else "震动反馈已关闭", true)
        }

        // 回车发送开关
        val switchEnterSend = findViewById<Switch>(R.id.switchEnterSend)
        switchEnterSend.isChecked = appPrefs.getBoolean("enter_to_send", false)
        switchEnterSend.setOnCheckedChangeListener { _, isChecked ->
            appPrefs.edit().putBoolean("enter_to_send", isChecked).apply()
            speak(if (isChecked) "已开启：发帖和回帖时按回车直接发送，Shift加回车换行" else "已关闭：按回车插入换行", true)
        }

        // 小尾巴自定义
        findViewById<Button>(R.id.btnTailConfig).setOnClickListener {
            // 两个输入框：小尾巴文字 + 链接地址
            val dialogLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(48, 24, 48, 8)
            }
            val etText = EditText(this).apply {
                hint = "小尾巴文字（留空用默认：本帖来自论坛广场APP）"
                setText(appPrefs.getString("tail_text", "") ?: "")
            }
            val etUrl = EditText(this).apply {
                hint = "小尾巴链接（留空用默认）"
                setText(appPrefs.getString("tail_url", "") ?: "")
            }
            dialogLayout.addView(etText)
            dialogLayout.addView(etUrl)

            AlertDialog.Builder(this)
                .setTitle("自定义发帖小尾巴")
                .setView(dialogLayout)
                .setPositiveButton("保存") { _, _ ->
                    appPrefs.edit()
                        .putString("tail_text", etText.text.toString().trim())
                        .putString("tail_url", etUrl.text.toString().trim())
                        .apply()
                    // This runs after apply(), which updates the in-memory preferences at once, so
                    // a re-read picks up the new tail straight away.
                    TailManager.init(this)
                    speak("小尾巴已保存：${TailManager.tailText()}", true)
                }
                .setNeutralButton("恢复默认") { _, _ ->
                    appPrefs.edit().remove("tail_text").remove("tail_url").apply()
                    TailManager.init(this)
                    speak("已恢复默认小尾巴", true)
                }
                .setNegativeButton("取消", null)
                .show()
        }
        switchPositionMemory = findViewById(R.id.switchPositionMemory)
        btnReplyJump = findViewById(R.id.btnReplyJump)

        // 位置记忆开关
        switchPositionMemory.isChecked = detailPrefs.getBoolean("position_memory", true)
        switchPositionMemory.setOnCheckedChangeListener { _, isChecked ->
            detailPrefs.edit().putBoolean("position_memory", isChecked).apply()
            val msg = if (isChecked) "已开启记住浏览位置，所有帖子生效" else "已关闭记住浏览位置"
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            speak(msg, true)
        }

        // 回帖后跳转方式
        val jumpLabels = arrayOf("回到楼主位置", "回到浏览位置", "定位到我的回复", "留在原地")
        // This local function captures detailPrefs and jumpLabels. The stored int indexes the four
        // labels; for example, a missing key gives 1, which shows the second label.
        fun refreshJumpButton() {
            val cur = detailPrefs.getInt("reply_jump_action", 1)
            btnReplyJump.text = "回帖后跳转方式：${jumpLabels[cur]}"
        }
        refreshJumpButton()

        btnReplyJump.setOnClickListener {
            val cur = detailPrefs.getInt("reply_jump_action", 1)
            AlertDialog.Builder(this)
                .setTitle("回帖成功后自动跳转到")
                .setSingleChoiceItems(jumpLabels, cur) { dialog, which ->
                    detailPrefs.edit().putInt("reply_jump_action", which).apply()
                    // The button label is refreshed right after saving so it matches the new
                    // choice without reopening the screen.
                    refreshJumpButton()
                    speak("已设置为：${jumpLabels[which]}", true)
                    dialog.dismiss()
                }
                .setNegativeButton("取消", null)
                .show()
        }

        // 进入设置页播报当前状态
        val darkModeStatus = if (switchDarkMode.isChecked) "已开启" else "已关闭"
        speak("设置页面，深色模式$darkModeStatus", true)
    }
}
