package com.renvovik.app

import android.os.Looper
import com.mineto.forum.plugin.base.PluginManager
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/** Base of the app's tests: the replacement servers of stubs/ seeded anew, and waiting on the main looper. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServers() = StubServers.start()
    }

    @Before
    fun seedServers() = StubServers.start()

    /** Robolectric makes RenvoVikApp anew for each test while the app's objects keep their state, so the plugins are loaded once, as in a fresh process. */
    @Before
    fun loadPluginsOnce() = PluginManager.getInstance().run { release(); init(RuntimeEnvironment.getApplication()) }

    /** Runs the main looper until [done] holds, while the app's background work answers. */
    fun waitUntil(what: String = "condition", timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
