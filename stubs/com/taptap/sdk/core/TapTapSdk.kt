// Stands in for the platform SDK core's entry point and options (outside code that can't be had).
package com.taptap.sdk.core

import android.app.Activity
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.startup.task.InitializeTask
import java.util.ServiceLoader

class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val regionCode: Int,
    val extra: String?,
    val enableLog: Boolean,
) {
    /** Region code 0 is CN, any other the global region. */
    val regionType: RegionType
        get() = if (regionCode == 0) RegionType.CN else RegionType.GLOBAL
}

object TapTapSdk {

    /**
     * Starts lifecycle tracking and runs every InitializeTask listed in META-INF/services.
     */
    fun init(activity: Activity, options: TapTapSdkOptions) {
        TapActivityLifecycleTracker.track(activity)
        ServiceLoader.load(InitializeTask::class.java, InitializeTask::class.java.classLoader)
            .forEach { it.execute(activity.applicationContext, options) }
    }
}
