// Stands in for the platform SDK core's engine bridge types (outside code that can't be had).
package com.taptap.sdk.kit.internal.enginebridge

import kotlinx.serialization.Serializable

fun interface EngineBridgeCallback {
    fun onResult(result: String)
}

@Serializable
data class EngineBridgeResult<T>(val code: Int, val msg: String, val data: T?)
