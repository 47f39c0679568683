package com.taptap.payment.protocol.utils

import android.app.Activity
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import org.json.JSONObject
import standin.signin.SignInService

/**
 * The signed-in account the checkout pays for.
 */
object TapPaymentLoginUtils {

    /**
     * The signed-in account's open id, empty when nobody is signed in.
     */
    fun getOpenId(): String = SignInService.currentAccount?.openId.orEmpty()

    /**
     * Signs in and reports the account as JSON with its "openid". The stand-in sign-in shows no page, so
     * [activity] is not needed.
     */
    fun login(activity: Activity, callback: TapTapCallback<String>) {
        SignInService.signIn { result ->
            result.onSuccess { callback.onSuccess(JSONObject().put("openid", it.openId).toString()) }
                .onFailure { callback.onFail(TapTapException(it.message, it)) }
        }
    }
}
