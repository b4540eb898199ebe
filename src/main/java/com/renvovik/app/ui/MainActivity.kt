/*
 * Builds the launcher screen: a list of every forum plugin reported by PluginManager, plus buttons
 * that open the other screens. onCreate fills the list first, then checks a stored agreement flag.
 * If the flag is missing, it shows a blocking agreement dialog, and only accepting it leads on to
 * startNormalFlow. startNormalFlow schedules the policy check, the update check and the one-time
 * tutorial as separate delayed coroutines. Single taps, long-press menus, logout and onResume all
 * share the one ForumAdapter instance, whose rows are refreshed through notifyDataSetChanged.
 */
package com.renvovik.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mineto.forum.plugin.base.IForumAdapter
import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.R
import com.renvovik.app.core.base.AccessibilityUtils
import com.renvovik.app.core.base.BaseActivity
import com.renvovik.app.core.security.AntiCheatManager
import com.renvovik.app.core.security.PrivacyPolicyManager
import com.renvovik.app.core.util.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 主界面 — 进入APP时显示，动态加载所有插件论坛
 * 等待TTS准备好后播报欢迎
 */
class MainActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Created in onCreate before anything reads it, because startNormalFlow's delayed update check
     * uses it.
     */
    private lateinit var updateManager: UpdateManager
    /**
     * Left public and lateinit, so onResume checks isInitialized before touching it.
     */
    lateinit var adapter: ForumAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        updateManager = UpdateManager(this)
        findViewById<TextView>(R.id.tvVersion).text = "v${updateManager.getCurrentVersionName()}"

        recyclerView = findViewById(R.id.recyclerForums)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val pluginManager = PluginManager.getInstance()
        // The list is read once here and handed to the adapter, so later refreshes rebind these
        // same plugin objects rather than reloading plugins.
        val forums = pluginManager.getAllForumAdapters()

        adapter = ForumAdapter(forums,
            onClick = { plugin ->
                // 单击 → 进入该社区
                val intent = Intent(this, ThreadListActivity::class.java)
                intent.putExtra("plugin_id", plugin.pluginId)
                startActivity(intent)
            },
            onLongClick = { plugin ->
                // 长按 → 弹出操作菜单
                showForumMenu(plugin)
            }
        )
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.btnNotifications).setOnClickListener {
            startActivity(Intent(this, NotificationActivity::class.java))
        }
        findViewById<Button>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<Button>(R.id.btnAbout).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // The adapter and buttons are already set up, so the list is visible behind the dialog.
        // The early return skips AntiCheatManager.onAppStart and the normal flow until the user
        // accepts.
        if (!prefs.getBoolean("agreement_accepted", false)) {
            showAgreementDialog()
            return
        }
        // Reached only on launches where the agreement was already stored before this onCreate.
        AntiCheatManager.onAppStart(this)
        
        startNormalFlow()
    }

    private fun showAgreementDialog() {
        val msg = """
欢迎使用论坛广场！

在使用本软件前，请您仔细阅读《用户协议》和《隐私政策》。

本软件是一款社区浏览辅助工具，不收集您的个人身份信息，账号密码仅保存在您的设备本地。

点击"同意并继续"即表示您已阅读并同意以上协议。
        """.trimIndent()
        // Setting cancelable to false blocks dismissal by back press or outside tap, so pressing
        // one of the three buttons is the only way out.
        AlertDialog.Builder(this)
            .setTitle("用户协议与隐私政策")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("同意并继续") { _, _ ->
                getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putBoolean("agreement_accepted", true).apply()
                // The flag is saved before startNormalFlow runs, so the next launch skips this
                // dialog and goes through the stored-flag path in onCreate.
                speak("感谢您的信任", true)
                startNormalFlow()
            }
            .setNeutralButton("查看用户协议") { _, _ ->
                openUrl("https://app-site.example/agreement.html")
                // Any button press dismisses an AlertDialog, so the dialog is rebuilt here to keep
                // the user gated after viewing the document.
                showAgreementDialog()
            }
            .setNegativeButton("查看隐私政策") { _, _ ->
                openUrl("https://app-site.example/privacy.html")
                showAgreementDialog()
            }
            .show()
    }

    private fun openUrl(url: String) {
        try {
            // The empty catch swallows failures such as no app being able to handle the view
            // intent, so a missing browser does nothing instead of crashing.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {}
    }

    private fun startNormalFlow() {
        // Each task runs in its own lifecycleScope coroutine and is cancelled if the activity is
        // destroyed. The 1 s, 2 s and 5 s delays space out the possible dialogs so they appear in
        // a fixed order.
        lifecycleScope.launch {
            delay(1000)
            try {
                // The policy check runs on the IO dispatcher, and any exception from it or from
                // the dialog is dropped, so a failed check just shows nothing.
                val newVersion = withContext(Dispatchers.IO) {
                    PrivacyPolicyManager.getInstance(this@MainActivity).checkUpdate()
                }
                if (newVersion != null) {
                    PrivacyPolicyManager.getInstance(this@MainActivity)
                        .showUpdateDialog(this@MainActivity, newVersion) {
                            speak("已确认隐私政策更新", true)
                        }
                }
            } catch (_: Exception) {}
        }

        lifecycleScope.launch {
            delay(2000)
            updateManager.checkOnStartup(this@MainActivity)
        }
        
        // 首次启动弹出使用教程
        lifecycleScope.launch {
            delay(5000)
            showFirstLaunchTutorial()
        }
    }
    
    private fun showFirstLaunchTutorial() {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // Returns at once once the flag is set, and the flag is written only by the confirm
        // button, so the tutorial appears on every launch until it is acknowledged.
        if (prefs.getBoolean("tutorial_shown", false)) return
        
        AlertDialog.Builder(this)
            .setTitle("使用教程")
            .setMessage(TUTORIAL_TEXT)
            .setCancelable(false)
            .setPositiveButton("我知道了") { _, _ ->
                prefs.edit().putBoolean("tutorial_shown", true).apply()
                speak("教程已关闭，祝你使用愉快", true)
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // 返回时刷新列表
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
    }

    /**
     * 长按菜单：进入 / 登录 / 个人中心 / 退出登录
     */
    private fun showForumMenu(plugin: IForumAdapter) {
        // Login state is read inside a coroutine, and the menu is built from that snapshot. A
        // login change while the menu is open is not reflected.
        lifecycleScope.launch {
            val isLogin = plugin.isLogin()
            val items = mutableListOf("进入社区")
            if (plugin.supportsUserCenter) items.add("个人中心")
            // Entries are matched by label, not by index, because the user-center item is
            // optional. For example, with no user center and a logged-in plugin the items are
            // enter and logout, so which = 1 selects logout.
            items.add(if (isLogin) "退出登录" else "登录")

            AlertDialog.Builder(this@MainActivity)
                .setTitle(plugin.forumName)
                .setItems(items.toTypedArray()) { _, which ->
                    when (items[which]) {
                        "进入社区" -> {
                            val i = Intent(this@MainActivity, ThreadListActivity::class.java)
                            i.putExtra("plugin_id", plugin.pluginId)
                            startActivity(i)
                        }
                        "登录" -> {
                            val i = Intent(this@MainActivity, LoginActivity::class.java)
                            i.putExtra("plugin_id", plugin.pluginId)
                            startActivity(i)
                        }
                        "个人中心" -> {
                            // If the user is not logged in, they are told by toast and speech,
                            // then sent to the login screen instead of the profile.
                            if (isLogin) {
                                val i = Intent(this@MainActivity, UserProfileActivity::class.java)
                                i.putExtra("plugin_id", plugin.pluginId)
                                startActivity(i)
                            } else {
                                Toast.makeText(this@MainActivity, "请先登录${plugin.forumName}", Toast.LENGTH_SHORT).show()
                                speak("请先登录${plugin.forumName}", true)
                                val i = Intent(this@MainActivity, LoginActivity::class.java)
                                i.putExtra("plugin_id", plugin.pluginId)
                                startActivity(i)
                            }
                        }
                        "退出登录" -> {
                            AlertDialog.Builder(this@MainActivity)
                                .setTitle("退出登录")
                                .setMessage("确定要退出${plugin.forumName}吗？")
                                .setPositiveButton("退出") { _, _ ->
                                    lifecycleScope.launch {
                                        // Logout runs in a new coroutine from the confirm button.
                                        // The toast, the speech and the list refresh happen only
                                        // after it returns.
                                        plugin.logout()
                                        Toast.makeText(this@MainActivity, "已退出${plugin.forumName}", Toast.LENGTH_SHORT).show()
                                        speak("已退出${plugin.forumName}", true)
                                        adapter.notifyDataSetChanged()
                                    }
                                }
                                .setNegativeButton("取消", null)
                                .show()
                        }
                    }
                }
                .show()
        }
    }

    override fun onTtsReady() {
        // The count comes from PluginManager again instead of from the adapter's list.
        val count = PluginManager.getInstance().getAllForumAdapters().size
        speak("论坛广场已启动，共${count}个社区，长按社区可退出登录")
    }

    /**
     * Only displays rows and forwards taps; all navigation lives in the two callbacks passed in by
     * the activity.
     */
    class ForumAdapter(
        private val items: List<IForumAdapter>,
        private val onClick: (IForumAdapter) -> Unit,
        private val onLongClick: (IForumAdapter) -> Unit
    ) : RecyclerView.Adapter<ForumAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_forum, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val plugin = items[position]
            holder.tvName.text = plugin.forumName
            // The description depends on whether the plugin requires login, not on the current
            // login state.
            holder.tvDesc.text = if (plugin.requiresLogin) "需要登录后浏览" else "点击进入，长按退出登录"
            // 无障碍：统一设置描述 + 扩大触摸区 + 系统长按
            AccessibilityUtils.setDescription(holder.itemView, "${plugin.forumName}，${holder.tvDesc.text}")
            AccessibilityUtils.expandTouchArea(holder.itemView)
            // Listeners are set on every bind because holders are recycled and would otherwise
            // keep a previous row's plugin.
            holder.itemView.setOnClickListener { onClick(plugin) }
            // Returning true consumes the long press, so the click listener does not also fire.
            holder.itemView.setOnLongClickListener { onLongClick(plugin); true }
        }

        override fun getItemCount(): Int = items.size

        class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvForumName)
            val tvDesc: TextView = view.findViewById(R.id.tvForumDesc)
        }
    }

    /**
     * Public so other screens can show the same tutorial text, which is kept as a raw multiline
     * string.
     */
    companion object {
        /** 使用教程：首次启动时弹出，"关于我们"的使用指南也显示它 */
        val TUTORIAL_TEXT = """
欢迎使用论坛广场！
这是一个接入多个视障社区的第三方客户端，让你在一个APP里逛遍争渡、点明圈、天坦、帮忙等论坛。
【基本操作】
· 单击社区名称：进入该社区
· 长按社区名称：弹出菜单，可进入个人中心或退出登录
· 在帖子列表顶部左右滑动：切换不同板块
· 下拉帖子列表：刷新内容（3秒内不要重复刷新）
· 帖子列表顶部有搜索框，输入关键词后点搜索按钮即可搜帖
【浏览帖子】
· 单击帖子标题：打开帖子详情
· 在帖子详情页底部输入内容后点发送：即可回帖
· 回复较多时，滑到最底部会自动加载更多回复
· 单击作者名字：可查看对方资料、关注对方或加好友
【发帖】
· 进入社区后，右下角有"发帖"按钮，点击即可发新帖
· 部分板块（如公告区）不允许发帖，发帖按钮会自动隐藏
· 凌晨零点到早上九点在点明圈发帖需要人工审核
【插入音频】
· 发帖或回帖时可插入音频，支持输入链接或从本地选择文件上传
· 音频显示为文字，点击后在APP内播放
【个人中心】
· 长按社区名，选择"个人中心"进入
· 可以查看自己或他人发表的主题、参与的回复
· 争渡和点明圈支持每日签到
· 点明圈支持关注用户和加好友
【其他说明】
· 所有操作都有语音提示，读屏用户可放心使用
· 本APP不会收集你的任何个人信息，账号密码仅保存在本机
· 帖子末尾会自动附带"本帖来自论坛广场APP"小尾巴，公平展示
· 如遇问题，可在各社区反馈，或在"关于我们"中联系我们
祝你逛坛愉快！
        """.trimIndent()
    }
}
