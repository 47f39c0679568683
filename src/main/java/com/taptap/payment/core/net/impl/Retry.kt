package com.taptap.payment.core.net.impl

import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import kotlinx.coroutines.delay

private const val RETRY_INTERVAL = 1000L

/**
 * Runs [block] again, after a pause, as long as it fails with a PaymentException of [code]; any
 * other result is returned. There is no limit on tries: the caller bounds them with a timeout.
 */
internal suspend fun <T> retry(code: ErrorCode, block: suspend () -> Result<T>): Result<T> {
    while (true) {
        val result = block()
        if ((result.exceptionOrNull() as? PaymentException)?.code != code) {
            return result
        }
        delay(RETRY_INTERVAL)
    }
}
