// Stands in for the platform SDK core's shared JSON configuration (outside code that can't be had).
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.json.Json

object TapJson {

    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        encodeDefaults = true
        isLenient = true
    }
}
