/*
 * Shows two reward QR images decoded from the app's assets on a background thread, and lets the
 * user save either one with saveBitmap or open the matching payment app by package name. The
 * loader thread writes the bitmap fields and the click handlers read them, so a save tapped before
 * decoding finishes only produces a spoken notice.
 */
package com.renvovik.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import com.renvovik.app.R
import com.renvovik.app.core.base.BaseActivity

class DonateActivity : BaseActivity() {

    /**
     * Null until the loader thread assigns it; the save handlers check these fields before use.
     */
    private var wechatBitmap: Bitmap? = null
    private var alipayBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donate)
        setTitle("赞赏支持")
        loadQrImages()

        // 保存微信收款码到下载文件夹
        findViewById<Button>(R.id.btnSaveWechat).setOnClickListener {
            if (wechatBitmap != null) {
                saveBitmap(wechatBitmap!!, "wechat_reward.png")
            } else {
                toastAndSpeak("微信赞赏码尚未加载完成")
            }
        }

        // 保存支付宝收款码到下载文件夹
        findViewById<Button>(R.id.btnSaveAlipay).setOnClickListener {
            if (alipayBitmap != null) {
                saveBitmap(alipayBitmap!!, "alipay_reward.jpg")
            } else {
                toastAndSpeak("支付宝收款码尚未加载完成")
            }
        }

        // 打开微信
        findViewById<Button>(R.id.btnOpenWechat).setOnClickListener {
            openApp("com.tencent.mm", "微信")
        }

        // 打开支付宝
        findViewById<Button>(R.id.btnOpenAlipay).setOnClickListener {
            openApp("com.eg.android.AlipayGphone", "支付宝")
        }

        speak("赞赏支持页面", true)
    }

    private fun loadQrImages() {
        Thread {
            try {
                // If an asset is missing, open throws and the image update is skipped, but a
                // bitmap decoded before the failure stays set and can still be saved.
                wechatBitmap = assets.open("donate/wechat.png").use { BitmapFactory.decodeStream(it) }
                alipayBitmap = assets.open("donate/alipay.jpg").use { BitmapFactory.decodeStream(it) }
                // Views may only be changed on the UI thread, so the image update is posted back
                // there.
                runOnUiThread {
                    findViewById<ImageView>(R.id.ivWechatQr).setImageBitmap(wechatBitmap)
                    findViewById<ImageView>(R.id.ivAlipayQr).setImageBitmap(alipayBitmap)
                }
            } catch (e: Exception) {
                runOnUiThread { toastAndSpeak("赞赏码加载失败") }
            }
        }.start()
    }
}
