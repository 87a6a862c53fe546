// Stand-in for the ad-conversion SDK's BDConvert (an ad service, not rebuilt): keeps the config and
// writes each event to android.util.Log instead of sending it.
package com.bytedance.ads.convert

import android.app.Application
import android.content.Context
import android.util.Log
import com.bytedance.ads.convert.config.BDConvertConfig
import org.json.JSONObject

object BDConvert {
    private const val TAG = "BDConvert"
    private var config: BDConvertConfig? = null
    private var requestCount = 0

    fun init(application: Application, config: BDConvertConfig) {
        this.config = config
        Log.d(TAG, "init: deviceId=${config.customAndroidIDCallback?.get()}, $config")
        config.lifecycleCallback?.onInitSuccess()
        if (config.autoSendLaunchEvent) sendLaunchEvent(application)
    }

    fun sendLaunchEvent(context: Context) = report("launch", JSONObject())

    /** Logs the event, and after init tells the lifecycle callback that it was sent. */
    internal fun report(eventName: String, params: JSONObject) {
        Log.d(TAG, "event $eventName $params")
        val config = config
        if (config == null) {
            Log.d(TAG, "event $eventName not sent: init has not run")
            return
        }
        config.lifecycleCallback?.onEventSendSuccess(eventName, "${++requestCount}")
    }
}
