package com.taptap.payment.protocol.bean

import kotlinx.serialization.Serializable

/**
 * The providers' settings from the backend, one entry per provider; each goes to that provider's IPayment.setParams.
 */
@Serializable
data class ProviderParamsListBean(val list: List<ProviderParamsBean> = emptyList()) {

    @Serializable
    data class ProviderParamsBean(val provider: String = "", val params: Params = Params()) {

        @Serializable
        data class Params(val publishableKey: String? = null, val clientToken: String? = null)
    }
}
