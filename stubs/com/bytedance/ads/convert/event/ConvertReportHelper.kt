// Stand-in for the ad-conversion SDK's ConvertReportHelper: each event goes to BDConvert's log.
package com.bytedance.ads.convert.event

import com.bytedance.ads.convert.BDConvert
import org.json.JSONObject

object ConvertReportHelper {
    fun onEventRegister(method: String, isSuccess: Boolean) =
        BDConvert.report("register", JSONObject().put("method", method).put("isSuccess", isSuccess))

    fun onLoginEvent(method: String, isSuccess: Boolean) =
        BDConvert.report("login", JSONObject().put("method", method).put("isSuccess", isSuccess))

    fun onEventPurchase(
        contentType: String, contentName: String, contentId: String, contentNumber: Int,
        paymentChannel: String, currency: String, isSuccess: Boolean, currencyAmount: Int
    ) = BDConvert.report(
        "purchase", JSONObject().put("contentType", contentType).put("contentName", contentName)
            .put("contentId", contentId).put("contentNumber", contentNumber)
            .put("paymentChannel", paymentChannel).put("currency", currency)
            .put("isSuccess", isSuccess).put("currencyAmount", currencyAmount)
    )

    fun onEventV3(eventName: String, params: JSONObject) = BDConvert.report(eventName, params)
}
