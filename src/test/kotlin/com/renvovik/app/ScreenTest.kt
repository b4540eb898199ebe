package com.renvovik.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.renvovik.app.core.base.BaseActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Helpers of the start and app-screen tests: screens by intent, their lists, dialogs, toasts and speech. */
abstract class ScreenTest : AppTest() {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun agreed() = app.getSharedPreferences("app_prefs", 0).edit().putBoolean("agreement_accepted", true).commit()

    /** The forum whose plugin_id every screen that [open] starts gets; none for the app's own screens. */
    open val pluginId: String? get() = null

    inline fun <reified T : Activity> open(vararg extras: Pair<String, Any>): T {
        val intent = Intent(app, T::class.java)
        pluginId?.let { intent.putExtra("plugin_id", it) }
        for ((k, v) in extras) if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    fun title(d: AlertDialog = dialog()) = shadowOf(d).title.toString()
    fun items(d: AlertDialog = dialog()) = shadowOf(d).items.map { it.toString() }
    /** A dialog's item or button; its listener runs from the main looper, as on a device. */
    fun choose(label: String, d: AlertDialog = dialog()) = d.let { shadowOf(it).clickOnItem(items(it).indexOf(label)); later(0) }
    fun press(which: Int) = dialog().getButton(which).performClick().also { later(0) }
    fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity
    fun startedClass(a: Activity) = started(a).component!!.className

    private fun tts(a: BaseActivity) = BaseActivity::class.java.getDeclaredField("tts").run { isAccessible = true; get(a) } as TextToSpeech
    /** The device's speech engine reports ready, as it does some time after the screen asks for it. */
    fun ttsReady(a: BaseActivity) = shadowOf(tts(a)).onInitListener.onInit(TextToSpeech.SUCCESS)
    fun said(a: BaseActivity): List<String> = shadowOf(tts(a)).spokenTextList

    /** Lays the list out tall enough to hold every row and returns the rows' views. */
    fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return (0 until childCount).map { getChildAt(it) }
    }
}
