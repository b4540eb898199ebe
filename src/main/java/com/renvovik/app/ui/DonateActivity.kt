package com.renvovik.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renvovik.app.R
import com.renvovik.app.core.base.BaseActivity
import java.io.File
import java.io.FileOutputStream

class DonateActivity : BaseActivity() {

    private var wechatBitmap: Bitmap? = null
    private var alipayBitmap: Bitmap? = null

    // 等待写入权限授予后再保存的图片
    private var pendingBitmap: Bitmap? = null
    private var pendingFileName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_donate)
        setTitle("赞赏支持")
        loadQrImages()

        // 保存微信收款码到下载文件夹
        findViewById<Button>(R.id.btnSaveWechat).setOnClickListener {
            // Stays null until the background load assigns it.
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
        // Assets are decoded off the main thread, and views are set only through runOnUiThread. If
        // the WeChat image throws, the Alipay one is never loaded.
        Thread {
            try {
                wechatBitmap = assets.open("donate/wechat.png").use { BitmapFactory.decodeStream(it) }
                alipayBitmap = assets.open("donate/alipay.jpg").use { BitmapFactory.decodeStream(it) }
                runOnUiThread {
                    findViewById<ImageView>(R.id.ivWechatQr).setImageBitmap(wechatBitmap)
                    findViewById<ImageView>(R.id.ivAlipayQr).setImageBitmap(alipayBitmap)
                }
            } catch (e: Exception) {
                runOnUiThread { toastAndSpeak("赞赏码加载失败") }
            }
        }.start()
    }

    private fun openApp(packageName: String, label: String) {
        try {
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                // Starts the other app in its own task rather than on top of this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                speak("正在打开$label", true)
            } else {
                Toast.makeText(this, "未检测到$label，请先安装", Toast.LENGTH_SHORT).show()
                speak("未检测到$label", true)
            }
        } catch (e: Exception) {
            Toast.makeText(this, "无法打开$label", Toast.LENGTH_SHORT).show()
            speak("无法打开$label", true)
        }
    }

    private fun saveBitmap(bitmap: Bitmap, fileName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 直接保存到公共下载目录
            saveToDownloads(bitmap, fileName)
        } else {
            // Android 9 及以下需要申请写入权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The permission answer arrives later in onRequestPermissionsResult, so the image
                // and name are kept here. A second tap before the answer replaces the first pair.
                pendingBitmap = bitmap
                pendingFileName = fileName
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 200)
            } else {
                saveToDownloads(bitmap, fileName)
            }
        }
    }

    private fun saveToDownloads(bitmap: Bitmap, fileName: String) {
        try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // Creates the Downloads folder if it is missing, since opening the output stream needs
            // an existing parent.
            if (!dir.exists()) dir.mkdirs()
            // A fixed name, so saving the same code again overwrites the earlier file.
            val file = File(dir, fileName)
            // The format follows the extension: only names ending in ".jpg" are written as JPEG,
            // and all others as PNG, which ignores the quality value of 100.
            val format = if (fileName.endsWith(".jpg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
            FileOutputStream(file).use { bitmap.compress(format, 100, it) }
            Toast.makeText(this, "已保存到下载文件夹：$fileName", Toast.LENGTH_LONG).show()
            speak("赞赏码已保存到下载文件夹", true)
        } catch (e: Exception) {
            Toast.makeText(this, "保存失败：${e.message}", Toast.LENGTH_LONG).show()
            speak("保存失败", true)
        }
    }

    private fun toastAndSpeak(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        speak(msg, true)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs only for request code 200 from saveBitmap, and only when granted; then it saves
        // whichever image was stored last as pending.
        if (requestCode == 200 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val bitmap = pendingBitmap
            val fileName = pendingFileName
            if (bitmap != null && fileName != null) {
                saveToDownloads(bitmap, fileName)
            }
        }
    }
}
