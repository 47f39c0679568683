// Stands in for the platform SDK core's callback interface (outside code that can't be had).
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {

    fun onSuccess(result: T)

    fun onFail(exception: TapTapException)

    fun onCancel() {}
}
