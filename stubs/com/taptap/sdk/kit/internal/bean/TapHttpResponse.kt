// Stands in for the platform SDK core's HTTP response envelope (outside code that can't be had).
package com.taptap.sdk.kit.internal.bean

import kotlinx.serialization.Serializable

/**
 * The server envelope `{"success": bool, "data": {...}}`.
 */
@Serializable
data class TapHttpResponse<T>(val success: Boolean? = null, val data: T? = null)

/**
 * The `data` of a failed envelope.
 */
@Serializable
data class TapHttpResponseError(val error: String? = null, val code: Int? = null, val msg: String? = null)
