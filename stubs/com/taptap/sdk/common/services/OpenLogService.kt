// Stands in for the platform SDK core's analytics service interface (outside code that can't be had).
package com.taptap.sdk.common.services

interface OpenLogService {
    fun obtainOpenlog(name: String, version: String): TapOpenlog
}

/** An analytics log of one module. */
interface TapOpenlog {
    fun logEvent(action: String, properties: Map<String, String>)
}
