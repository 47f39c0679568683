// Stands in for the platform SDK core's localization helper (outside code that can't be had).
package com.taptap.sdk.kit.internal.utils.localize

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object TapLocalizeUtil {

    /**
     * A context whose resources use the current default locale.
     */
    fun wrapperContext(context: Context): Context {
        val config = context.resources.configuration
        @Suppress("DEPRECATION")
        if (config.locale == Locale.getDefault()) return context
        return context.createConfigurationContext(Configuration(config).apply { setLocale(Locale.getDefault()) })
    }
}
