/*
 * Corrects the device clock by an offset taken from the Date header of a server's HTTP reply, and
 * from the corrected time gives the current hour in the Asia/Shanghai zone. init loads the stored
 * offset, and sync reads and writes those same prefs, so init must run first. sync replaces and
 * stores the offset only when the HEAD reply carries a Date header. It then recomputes syncedHour,
 * from the previous offset if the request failed.
 */
package com.renvovik.app.core.util

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/**
 * 时间同步：用服务器时间校正设备时钟，按北京时间（论坛运营方的规定）得出当前小时。
 * 偏移量取自本应用更新服务器应答的 Date 头，保存在本地，取不到时沿用上次的值。
 */
object TimeSyncManager {

    private const val SYNC_URL = "https://updates.example/"
    private const val PREFS = "time_sync"
    private const val KEY_OFFSET = "offset_ms"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private lateinit var prefs: SharedPreferences
    /** 服务器时间减设备时间，单位毫秒 */
    private var offsetMs = 0L

    /** 北京时间的小时（0–23），sync 之前为 -1 */
    @Volatile
    var syncedHour = -1
        /**
         * Written only by sync, which runs on an IO dispatcher thread, so readers on other threads
         * need the volatile write.
         */
        private set

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        offsetMs = prefs.getLong(KEY_OFFSET, 0L)
    }

    /** 请求服务器取 Date 头（在 IO 线程执行）；失败时保留上次的偏移量 */
    suspend fun sync() = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(SYNC_URL).head().build()
            client.newCall(req).execute().use { resp ->
                val serverDate = resp.headers.getDate("Date")
                if (serverDate != null) {
                    // Example: a header of 10:00:05 and a device time of 10:00:02 give +3000 ms.
                    // The header has whole seconds only, so the offset can be off by up to a
                    // second plus the request time.
                    offsetMs = serverDate.time - System.currentTimeMillis()
                    prefs.edit().putLong(KEY_OFFSET, offsetMs).apply()
                }
            }
        } catch (_: Exception) {}
        // The zone is fixed, so the hour is the same whatever zone the device is set to.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
        cal.timeInMillis = System.currentTimeMillis() + offsetMs
        syncedHour = cal.get(Calendar.HOUR_OF_DAY)
    }
}
