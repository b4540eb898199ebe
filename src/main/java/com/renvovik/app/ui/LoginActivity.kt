/*
 * Login screen for the forum plugin named by the "plugin_id" intent extra. onCreate looks up that
 * plugin's forum adapter and finishes if the extra or the adapter is missing; otherwise it wires
 * the views and click listeners that call the adapter's login, loginWithSms and sendSmsCode in
 * lifecycleScope coroutines. The isSmsMode flag is flipped by the switch button and read at login
 * time to pick which field to check and which adapter call to make. A successful code send starts
 * a countdown on a main-looper Handler, and onDestroy cancels it. Each user-facing message is
 * shown as a Toast and also passed to speak.
 */
package com.renvovik.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.R
import com.renvovik.app.core.base.BaseActivity
import kotlinx.coroutines.launch

/**
 * 登录页面
 * 支持密码登录和验证码登录两种方式
 */
class LoginActivity : BaseActivity() {

    private lateinit var pluginId: String
    private lateinit var etAccount: EditText
    private lateinit var etPassword: EditText
    private lateinit var etSmsCode: EditText
    private lateinit var layoutSmsCode: LinearLayout
    private lateinit var btnSendCode: Button
    private lateinit var btnLogin: Button
    private lateinit var btnSwitchMode: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvRegister: TextView

    /**
     * False means password mode. Only the switch listener changes it, and that listener exists
     * only when adapter.supportsSmsLogin, so other forums always stay in password mode.
     */
    private var isSmsMode = false
    /**
     * Bound to the main looper so the countdown runnable can change btnSendCode from the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the most recent countdown so onDestroy can remove its pending posts. Each
     * startCountdown call replaces it.
     */
    private var countdownRunnable: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The return exits onCreate right after finish(), so none of the lateinit views get
        // assigned. onDestroy touches only countdownRunnable, which is still null, so it does not
        // read them.
        pluginId = intent.getStringExtra("plugin_id") ?: run {
            finish()
            return
        }

        val adapter = PluginManager.instance.getForumAdapter(pluginId) ?: run {
            finish()
            return
        }

        title = "登录${adapter.forumName}"

        // 初始化视图
        etAccount = findViewById(R.id.etAccount)
        etPassword = findViewById(R.id.etPassword)
        etSmsCode = findViewById(R.id.etSmsCode)
        layoutSmsCode = findViewById(R.id.layoutSmsCode)
        btnSendCode = findViewById(R.id.btnSendCode)
        btnLogin = findViewById(R.id.btnLogin)
        btnSwitchMode = findViewById(R.id.btnSwitchMode)
        tvHint = findViewById(R.id.tvLoginHint)
        tvRegister = findViewById(R.id.tvRegister)

        // 设置提示文字
        tvHint.text = "请输入${adapter.forumName}${adapter.accountHint}和密码"
        etAccount.hint = adapter.accountHint

        // 如果支持验证码登录，显示切换按钮
        if (adapter.supportsSmsLogin) {
            btnSwitchMode.visibility = View.VISIBLE
            btnSwitchMode.setOnClickListener {
                // Both branches set visibility, hint, inputType and the hint text, so every toggle
                // leaves the screen fully in one mode.
                isSmsMode = !isSmsMode
                if (isSmsMode) {
                    etPassword.visibility = View.GONE
                    layoutSmsCode.visibility = View.VISIBLE
                    etAccount.hint = "手机号"
                    etAccount.inputType = InputType.TYPE_CLASS_PHONE
                    tvHint.text = "请输入手机号和短信验证码"
                    btnSwitchMode.text = "密码登录"
                    speak("已切换到验证码登录，请输入手机号", true)
                } else {
                    etPassword.visibility = View.VISIBLE
                    layoutSmsCode.visibility = View.GONE
                    etAccount.hint = adapter.accountHint
                    etAccount.inputType = InputType.TYPE_CLASS_TEXT
                    tvHint.text = "请输入${adapter.forumName}${adapter.accountHint}和密码"
                    btnSwitchMode.text = "验证码登录"
                    speak("已切换到密码登录", true)
                }
            }

            // 发送验证码
            btnSendCode.setOnClickListener {
                val phone = etAccount.text.toString().trim()
                // Accepts exactly 11 characters that start with "1". For example, "13800000000"
                // passes, while a 10-character value or one starting with "2" is rejected. The
                // other characters are not checked.
                if (phone.length != 11 || !phone.startsWith("1")) {
                    Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                    speak("请输入正确的手机号", true)
                    return@setOnClickListener
                }
                // Disabled before the coroutine starts so repeated taps cannot send twice. Failure
                // re-enables it here, and success leaves the re-enabling to the countdown.
                btnSendCode.isEnabled = false
                speak("正在发送验证码", true)
                lifecycleScope.launch {
                    val result = adapter.sendSmsCode(phone, "LOGIN")
                    result.onSuccess {
                        Toast.makeText(this@LoginActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                        speak("验证码已发送，请查收短信", true)
                        startCountdown()
                    }.onFailure { e ->
                        Toast.makeText(this@LoginActivity, "发送失败：${e.message}", Toast.LENGTH_LONG).show()
                        speak("发送失败：${e.message}", true)
                        btnSendCode.isEnabled = true
                    }
                }
            }
        }

        // 如果有注册地址，显示跳转提示
        if (adapter.registerUrl.isNotEmpty()) {
            val full = "若您未注册过${adapter.forumName}或忘记账号密码，请点此进入${adapter.forumName}官网操作后重试"
            val clickText = "点此"
            val spannable = SpannableString(full)
            // A negative index means no span is attached, but the plain text is still shown.
            val start = full.indexOf(clickText)
            if (start >= 0) {
                spannable.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(adapter.registerUrl))
                        )
                    }
                }, start, start + clickText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            tvRegister.text = spannable
            // Without LinkMovementMethod, the ClickableSpan would not receive taps.
            tvRegister.movementMethod = LinkMovementMethod.getInstance()
            tvRegister.visibility = View.VISIBLE
        }

        // 语音提示
        speak("登录${adapter.forumName}，请输入${adapter.accountHint}和密码", true)

        // The account is checked before the button is disabled. The password and code checks run
        // inside the coroutine after it is disabled, so those early returns must restore the
        // button's state and text themselves.
        btnLogin.setOnClickListener {
            val account = etAccount.text.toString().trim()
            if (account.isEmpty()) {
                val hint = if (isSmsMode) "手机号" else adapter.accountHint
                Toast.makeText(this, "请输入$hint", Toast.LENGTH_SHORT).show()
                speak("请输入$hint", true)
                return@setOnClickListener
            }

            btnLogin.isEnabled = false
            btnLogin.text = "登录中..."
            speak("正在登录", true)

            lifecycleScope.launch {
                // The mode is read when the coroutine runs, so the field that is checked matches
                // the mode shown at the time of the tap.
                val result = if (isSmsMode) {
                    val smsCode = etSmsCode.text.toString().trim()
                    if (smsCode.isEmpty()) {
                        Toast.makeText(this@LoginActivity, "请输入验证码", Toast.LENGTH_SHORT).show()
                        speak("请输入验证码", true)
                        btnLogin.isEnabled = true
                        btnLogin.text = "登录"
                        return@launch
                    }
                    adapter.loginWithSms(account, smsCode)
                } else {
                    val password = etPassword.text.toString().trim()
                    if (password.isEmpty()) {
                        Toast.makeText(this@LoginActivity, "请输入密码", Toast.LENGTH_SHORT).show()
                        speak("请输入密码", true)
                        btnLogin.isEnabled = true
                        btnLogin.text = "登录"
                        return@launch
                    }
                    adapter.login(account, password)
                }

                result.onSuccess {
                    Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                    // The button is left disabled on success; only the failure branch and the
                    // empty-input returns restore it.
                    speakAndFinish("登录成功")
                }.onFailure { e ->
                    Toast.makeText(this@LoginActivity, "登录失败：${e.message}", Toast.LENGTH_LONG).show()
                    speak("登录失败：${e.message}", true)
                    btnLogin.isEnabled = true
                    btnLogin.text = "登录"
                }
            }
        }
    }

    /**
     * 启动 60 秒倒计时
     */
    private fun startCountdown() {
        // The runnable captures this local counter. The first run shows 60 and each later run, one
        // second apart, shows one less, down to 1. The run that finds 0 restores the button, about
        // 60 seconds after the start.
        var seconds = 60
        btnSendCode.isEnabled = false
        countdownRunnable = object : Runnable {
            override fun run() {
                if (seconds > 0) {
                    btnSendCode.text = "${seconds}秒后重发"
                    seconds--
                    handler.postDelayed(this, 1000)
                } else {
                    btnSendCode.isEnabled = true
                    btnSendCode.text = "获取验证码"
                }
            }
        }
        // Posted without delay so the "60秒后重发" text appears at once, not one second later.
        handler.post(countdownRunnable!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending countdown post so the runnable stops touching btnSendCode once the
        // activity is destroyed.
        countdownRunnable?.let { handler.removeCallbacks(it) }
    }
}
