/*
 * Application entry point that sets up the app-wide managers once per process, then starts
 * background work. All init calls run on the main thread before the three launches, so each
 * manager is set up before its coroutine starts. The coroutines share a scope whose SupervisorJob
 * keeps a failing child from cancelling its siblings.
 */
package com.renvovik.app

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.mineto.forum.plugin.base.PluginManager
import com.renvovik.app.core.base.TailManager
import com.renvovik.app.core.util.BlockManager
import com.renvovik.app.core.util.ConfigManager
import com.renvovik.app.core.util.HistoryManager
import com.renvovik.app.core.util.HotUpdateManager
import com.renvovik.app.core.util.NotificationCheckManager
import com.renvovik.app.core.util.ThemeManager
import com.renvovik.app.core.util.TimeSyncManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class RenvoVikApp : Application() {
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        ThemeManager.init(this)
        TailManager.init(this)
        // The plugin base has its own TailManager, separate from the imported one, so it needs its
        // own init call.
        com.mineto.forum.plugin.base.util.TailManager.init(this)
        PluginManager.getInstance().init(this)
        ConfigManager.init(this)
        HistoryManager.init(this)
        BlockManager.init(this)
        TimeSyncManager.init(this)
        HotUpdateManager.init(this)
        // These three jobs run concurrently on Dispatchers.Default, and onCreate returns without
        // waiting for them.
        appScope.launch { TimeSyncManager.sync() }
        appScope.launch { ConfigManager.fetchRemoteConfig() }
        appScope.launch { HotUpdateManager.fetch() }
        // The message badge and polling follow whichever screen is in front.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = NotificationCheckManager.onActivityResumed(activity)
            override fun onActivityPaused(activity: Activity) = NotificationCheckManager.onActivityPaused()
            override fun onActivityDestroyed(activity: Activity) = NotificationCheckManager.onActivityDestroyed(activity)
            // Only resume, pause and destroy are forwarded; the other callbacks are required by
            // the interface and do nothing.
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
