// Stands in for the platform SDK core's exception type (outside code that can't be had).
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String?, cause: Throwable? = null) : Exception(message, cause)
