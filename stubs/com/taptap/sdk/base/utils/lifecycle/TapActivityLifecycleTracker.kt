// Stands in for the platform SDK core's app foreground/background tracker (outside code that can't be had).
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

interface TapActivityLifecycleCallbacks {

    fun onForeground(context: Context) {}

    fun onBackground(context: Context) {}
}

/**
 * The app is in the foreground while at least one of its activities is started. Tracking begins
 * when TapTapSdk.init runs; the activity given there counts as started.
 */
object TapActivityLifecycleTracker {

    private val callbacks = CopyOnWriteArrayList<TapActivityLifecycleCallbacks>()
    private val started = HashSet<Int>()
    private var application: Application? = null

    fun registerActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.add(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: TapActivityLifecycleCallbacks) {
        callbacks.remove(callback)
    }

    @Synchronized
    internal fun track(activity: Activity) {
        val app = activity.application
        if (application !== app) {
            application?.unregisterActivityLifecycleCallbacks(appCallbacks)
            application = app
            started.clear()
            app.registerActivityLifecycleCallbacks(appCallbacks)
        }
        started.add(System.identityHashCode(activity))
    }

    private val appCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            val first = synchronized(this@TapActivityLifecycleTracker) {
                started.add(System.identityHashCode(activity)) && started.size == 1
            }
            if (first) {
                callbacks.forEach { it.onForeground(activity) }
            }
        }

        override fun onActivityStopped(activity: Activity) {
            val last = synchronized(this@TapActivityLifecycleTracker) {
                started.remove(System.identityHashCode(activity)) && started.isEmpty()
            }
            if (last) {
                callbacks.forEach { it.onBackground(activity) }
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
