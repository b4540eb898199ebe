/*
 * Runs under Robolectric with native graphics on a 411x891 dp screen. The class-level hook starts
 * the stub servers before the single test runs. The test resolves the launcher activity through
 * the package manager and drives it through setup. It lets the main looper run for about three
 * seconds before reading texts and drawing. The texts come from a depth-first walk that skips
 * hidden views.
 */
package com.renvovik.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.StubServers
import java.io.File

/**
 * The app's start (README): the replacement servers of stubs/ first, then RenvoVikApp from the manifest
 * and the launcher activity by its intent, as the system starts them; prints the screen's text and
 * writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    companion object {
        /**
         * Runs once before the test, so the app's first requests during launch already reach the
         * stubs.
         */
        @BeforeClass @JvmStatic
        fun startServers() = StubServers.start()
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws if the manifest declares no launcher activity.
        val component = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        // Makes the intent explicit, naming the resolved activity the way the system launch does.
        launch.setClassName(component.packageName, component.name)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.name) as Class<android.app.Activity>
        // setup takes the activity through create, start and resume until it is visible.
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        val end = System.currentTimeMillis() + 3000
        // Idling every 50 ms runs tasks posted to the main thread, including those posted by
        // background work in the meantime. A single idle would miss tasks posted after it.
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }

        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} ==")
        texts(root).forEach { println(it) }
        // Only the most recent dialog is printed, and only if it is still showing.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("== dialog ==")
            texts(dialog.window!!.decorView).forEach { println(it) }
        }
        // A root not yet laid out has width and height 0. The 1080x1920 fallback still gives a
        // bitmap to draw into.
        val width = root.width.takeIf { it > 0 } ?: 1080
        val height = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Resolved against the working directory of the run.
        val png = File("target/start-screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
    }

    /**
     * Walks children in order. A non-visible view drops its whole subtree, and buttons and edit
     * fields count because they are TextViews.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
