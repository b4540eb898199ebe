/*
 * Shows a forum user's profile through the forum adapter of the plugin named in the intent, and
 * offers only the actions that adapter declares it supports. onCreate reads the extras and decides
 * whether the page is the signed-in user's own or someone else's. It then sets button labels and
 * visibility from the adapter's capability flags and starts loadProfile. loadProfile fills the
 * views and caches the result in profile. Follow and add-friend read that cache, so they do
 * nothing until a load has succeeded. Each action looks the adapter up again by pluginId.
 */
package com.renvovik.app.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.mineto.forum.plugin.base.PluginManager
import com.mineto.forum.plugin.base.model.UserProfile
import com.renvovik.app.R
import com.renvovik.app.core.base.AccessibilityUtils
import com.renvovik.app.core.base.BaseActivity

import kotlinx.coroutines.launch

/**
 * 用户资料页
 * - 查看他人资料：关注、加好友、查看主题、查看回帖、查看好友、查看粉丝
 * - 查看自己资料：签到、查看我的主题、查看我的回帖、查看我的好友、查看我的粉丝
 * 所有操作由插件声明能力，主程序只负责渲染
 */
class UserProfileActivity : BaseActivity() {

    private lateinit var pluginId: String
    /**
     * An empty value means the signed-in user. onCreate replaces it with the current uid in that
     * case.
     */
    private var targetUid: String = ""
    private var isSelf: Boolean = false
    /**
     * Stays null until loadProfile succeeds. Until then toggleFollow and showAddFriendDialog
     * return at once, and the list screens receive an empty username.
     */
    private var profile: UserProfile? = null

    private lateinit var tvUsername: TextView
    private lateinit var tvGroup: TextView
    private lateinit var tvOnline: TextView
    private lateinit var tvSign: TextView
    private lateinit var tvThreads: TextView
    private lateinit var tvPosts: TextView
    private lateinit var tvCredits: TextView
    private lateinit var tvFollows: TextView
    private lateinit var tvRegDate: TextView
    private lateinit var btnCheckIn: Button
    private lateinit var btnFollow: Button
    private lateinit var btnAddFriend: Button
    private lateinit var btnMyThreads: Button
    private lateinit var btnMyPosts: Button
    private lateinit var btnFriends: Button
    private lateinit var btnFans: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_profile)

        // Without a plugin id the activity closes. The return inside run leaves onCreate, because
        // finish() alone would let the rest of the method run with pluginId unset.
        pluginId = intent.getStringExtra("plugin_id") ?: run { finish(); return }
        targetUid = intent.getStringExtra("uid") ?: ""

        tvUsername = findViewById(R.id.tvUsername)
        tvGroup = findViewById(R.id.tvGroup)
        tvOnline = findViewById(R.id.tvOnline)
        tvSign = findViewById(R.id.tvSign)
        tvThreads = findViewById(R.id.tvThreads)
        tvPosts = findViewById(R.id.tvPosts)
        tvCredits = findViewById(R.id.tvCredits)
        tvFollows = findViewById(R.id.tvFollows)
        tvRegDate = findViewById(R.id.tvRegDate)
        btnCheckIn = findViewById(R.id.btnCheckIn)
        btnFollow = findViewById(R.id.btnFollow)
        btnAddFriend = findViewById(R.id.btnAddFriend)
        btnMyThreads = findViewById(R.id.btnMyThreads)
        btnMyPosts = findViewById(R.id.btnMyPosts)
        btnFriends = findViewById(R.id.btnFriends)
        btnFans = findViewById(R.id.btnFans)

        val adapter = PluginManager.getInstance().getForumAdapter(pluginId)
        if (adapter == null) { finish(); return }

        val currentUid = adapter.getCurrentUid()
        // Examples: targetUid "" gives true; targetUid "42" with currentUid "42" gives true;
        // targetUid "42" with currentUid "" gives false, so an empty current uid never counts as a
        // match.
        isSelf = targetUid.isEmpty() || (currentUid.isNotEmpty() && targetUid == currentUid)

        if (isSelf) {
            // If currentUid is empty as well, loadProfile asks the adapter for the profile of an
            // empty uid.
            if (targetUid.isEmpty()) targetUid = currentUid
            title = "个人中心"
            btnCheckIn.isVisible = adapter.supportsCheckIn
            btnFollow.isVisible = false
            btnAddFriend.isVisible = false
            // 自己的动作
            btnMyThreads.text = "我发表的主题"
            btnMyPosts.text = "我参与的主题"
            btnFriends.text = "我的好友"
            btnFans.text = "我的粉丝"
        } else {
            title = "用户资料"
            btnCheckIn.isVisible = false
            btnFollow.isVisible = adapter.supportsFollow
            btnAddFriend.isVisible = adapter.supportsAddFriend
            // 他人的动作
            btnMyThreads.text = "TA发表的主题"
            btnMyPosts.text = "TA参与的主题"
            btnFriends.text = "TA的好友"
            btnFans.text = "TA的粉丝"
        }

        // 通用按钮
        btnMyThreads.isVisible = adapter.supportsUserThreads
        btnMyPosts.isVisible = adapter.supportsUserPosts
        btnFriends.isVisible = adapter.supportsFriends
        btnFans.isVisible = adapter.supportsFans

        // 事件
        btnCheckIn.setOnClickListener { doCheckIn() }
        btnFollow.setOnClickListener { toggleFollow() }
        btnAddFriend.setOnClickListener { showAddFriendDialog() }
        btnMyThreads.setOnClickListener { openUserThreadList("threads") }
        btnMyPosts.setOnClickListener { openUserThreadList("posts") }
        btnFriends.setOnClickListener { openUserList("friends") }
        btnFans.setOnClickListener { openUserList("fans") }

        loadProfile()
    }

    private fun loadProfile() {
        lifecycleScope.launch {
            // If the plugin is no longer registered, the coroutine ends quietly and no error is
            // shown.
            val adapter = PluginManager.getInstance().getForumAdapter(pluginId) ?: return@launch
            // The call suspends inside lifecycleScope, whose main dispatcher lets the callbacks
            // below touch views directly.
            adapter.getUserProfile(targetUid)
                .onSuccess { p ->
                    profile = p

                    tvUsername.text = p.username
                    AccessibilityUtils.setDescription(tvUsername, "用户名${p.username}")

                    if (p.groupName.isNotEmpty()) {
                        tvGroup.text = p.groupName
                        tvGroup.isVisible = true
                        AccessibilityUtils.setDescription(tvGroup, p.groupName)
                    } else tvGroup.isVisible = false

                    tvOnline.text = if (p.isOnline) "在线" else "离线"
                    AccessibilityUtils.setDescription(tvOnline, if (p.isOnline) "在线" else "离线")

                    // An empty signature is replaced by a placeholder line, so the signature row
                    // is always visible.
                    val sign = if (p.sign.isNotEmpty()) p.sign else "这个人很懒，什么都没留下"
                    tvSign.text = "签名：$sign"
                    tvSign.isVisible = true
                    AccessibilityUtils.setDescription(tvSign, "签名：$sign")

                    tvThreads.text = "主题\n${p.threads}"
                    AccessibilityUtils.setDescription(tvThreads, "主题${p.threads}个")

                    tvPosts.text = "回帖\n${p.posts}"
                    AccessibilityUtils.setDescription(tvPosts, "回帖${p.posts}个")

                    tvCredits.text = "积分\n${p.credits}"
                    AccessibilityUtils.setDescription(tvCredits, "积分${p.credits}")

                    tvFollows.text = "关注\n${p.follows}"
                    AccessibilityUtils.setDescription(tvFollows, "关注${p.follows}人")

                    if (p.regDate.isNotEmpty()) {
                        tvRegDate.text = "注册时间：${p.regDate}"
                        tvRegDate.isVisible = true
                        AccessibilityUtils.setDescription(tvRegDate, "注册时间${p.regDate}")
                    } else tvRegDate.isVisible = false

                    // Clearing first matters because the profile is reloaded after check-in and
                    // after follow; without it each reload would append duplicate rows for every
                    // extra entry.
                    val layoutExtra = findViewById<LinearLayout>(R.id.layoutExtra)
                    layoutExtra.removeAllViews()
                    for ((key, value) in p.extra) {
                        val tv = TextView(this@UserProfileActivity).apply {
                            // The padding is in raw pixels, 8 above and 8 below, not
                            // density-scaled.
                            text = "$key：$value"; textSize = 14f; setPadding(0, 8, 0, 8)
                            setTextColor(tvUsername.currentTextColor)
                        }
                        layoutExtra.addView(tv)
                        AccessibilityUtils.setDescription(tv, "$key，$value")
                    }

                    // The label comes from the server's isFollowing value, and only the other-user
                    // view changes it. After a successful follow this reload overwrites the
                    // locally flipped flag with the server's value.
                    if (!isSelf && adapter.supportsFollow) {
                        btnFollow.text = if (p.isFollowing) "取消关注" else "关注"
                    }

                    speak("${p.username}，${p.groupName}，主题${p.threads}个，回帖${p.posts}个，积分${p.credits}", true)
                }
                .onFailure { Toast.makeText(this@UserProfileActivity, "加载失败：${it.message}", Toast.LENGTH_SHORT).show(); speak("加载失败：${it.message}", true) }
        }
    }

    private fun doCheckIn() {
        lifecycleScope.launch {
            val adapter = PluginManager.getInstance().getForumAdapter(pluginId) ?: return@launch
            // The button stays disabled until the check-in result is handled. The loadProfile
            // started on success runs in its own coroutine, so the button is enabled again without
            // waiting for the reload.
            btnCheckIn.isEnabled = false
            adapter.checkIn()
                .onSuccess { msg -> Toast.makeText(this@UserProfileActivity, msg, Toast.LENGTH_LONG).show(); speak(msg, true); loadProfile() }
                .onFailure { Toast.makeText(this@UserProfileActivity, "签到失败：${it.message}", Toast.LENGTH_LONG).show(); speak("签到失败：${it.message}", true) }
            btnCheckIn.isEnabled = true
        }
    }

    private fun toggleFollow() {
        // Captures the cached profile now. The request, the success message and the flipped flag
        // all use this snapshot even if a reload replaces profile meanwhile.
        val p = profile ?: return
        lifecycleScope.launch {
            val adapter = PluginManager.getInstance().getForumAdapter(pluginId) ?: return@launch
            btnFollow.isEnabled = false
            // The state is read before the request, so it decides both which endpoint is called
            // and which message is shown. A follower gets unfollowUser and "已取消关注".
            val isFollowed = p.isFollowing
            val result = if (isFollowed) adapter.unfollowUser(p.uid) else adapter.followUser(p.uid)
            result.onSuccess {
                val msg = if (isFollowed) "已取消关注" else "关注成功"
                // The flag flips now, so a tap before the reload lands, or after it fails,
                // toggles back.
                profile = p.copy(isFollowing = !isFollowed)
                // The reload replaces the locally flipped profile with the server's copy and
                // relabels the button.
                Toast.makeText(this@UserProfileActivity, msg, Toast.LENGTH_SHORT).show(); speak(msg, true); loadProfile()
            }.onFailure {
                // On failure profile keeps its old flag, so the next tap sends the same request
                // again.
                Toast.makeText(this@UserProfileActivity, "操作失败：${it.message}", Toast.LENGTH_SHORT).show(); speak("操作失败：${it.message}", true)
            }
            // The button is enabled again on both paths, once the result callbacks have run.
            btnFollow.isEnabled = true
        }
    }

    private fun showAddFriendDialog() {
        // The uid and username used in the dialog and the request come from the profile loaded
        // before the dialog opened.
        val p = profile ?: return
        val et = EditText(this).apply {
            hint = "请输入验证消息，让对方知道你是谁"
            isSingleLine = false
            minLines = 2
        }
        // Because the dialog is not cancelable, back or an outside tap cannot close it; only Send
        // or Cancel can.
        AlertDialog.Builder(this)
            .setTitle("加为好友")
            .setMessage("向 ${p.username} 发送好友申请")
            .setView(et)
            .setCancelable(false)
            .setPositiveButton("发送") { _, _ ->
                val remark = et.text.toString().trim()
                // Whitespace-only input counts as empty after trim. The button click closes the
                // dialog anyway, so the user must reopen it to try again.
                if (remark.isEmpty()) {
                    Toast.makeText(this, "验证消息不能为空", Toast.LENGTH_SHORT).show()
                    speak("验证消息不能为空", true)
                    return@setPositiveButton
                }
                doAddFriend(p.uid, remark)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun doAddFriend(uid: String, remark: String) {
        lifecycleScope.launch {
            val adapter = PluginManager.getInstance().getForumAdapter(pluginId) ?: return@launch
            // This disables only the add-friend button. The remark dialog is already gone, and the
            // button is enabled again when the result has been handled.
            btnAddFriend.isEnabled = false
            adapter.addFriend(uid, remark)
                .onSuccess {
                    Toast.makeText(this@UserProfileActivity, "好友申请已发送", Toast.LENGTH_LONG).show()
                    speak("好友申请已发送，请等待对方同意", true)
                }
                .onFailure {
                    Toast.makeText(this@UserProfileActivity, "发送失败：${it.message}", Toast.LENGTH_LONG).show()
                    speak("发送失败：${it.message}", true)
                }
            btnAddFriend.isEnabled = true
        }
    }

    /** 打开用户主题列表 */
    private fun openUserThreadList(type: String) {
        // For the own profile, targetUid already holds the current uid here. type is "threads" or
        // "posts", as set by the two click listeners.
        val intent = Intent(this, UserThreadListActivity::class.java).apply {
            putExtra("plugin_id", pluginId)
            putExtra("uid", targetUid)
            putExtra("type", type)
            putExtra("username", profile?.username ?: "")
        }
        startActivity(intent)
    }

    /** 打开好友/粉丝列表 */
    private fun openUserList(type: String) {
        // Uses the same extras as the thread list. type is "friends" or "fans", and username is
        // empty while no profile has loaded.
        val intent = Intent(this, UserListActivity::class.java).apply {
            putExtra("plugin_id", pluginId)
            putExtra("uid", targetUid)
            putExtra("type", type)
            putExtra("username", profile?.username ?: "")
        }
        startActivity(intent)
    }
}
