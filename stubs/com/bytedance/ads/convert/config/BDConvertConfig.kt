// Stand-in for the ad-conversion SDK's BDConvertConfig: keeps what its setters set.
package com.bytedance.ads.convert.config

import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback
import com.bytedance.ads.convert.depend.CustomAndroidIDCallback

class BDConvertConfig {
    internal var autoSendLaunchEvent = true
    internal var enableLog = false
    internal var playSessionEnable = false
    internal var enableOAID = false
    internal var customAndroidIDCallback: CustomAndroidIDCallback? = null
    internal var lifecycleCallback: BDConvertLifecycleCallback? = null

    fun setAutoSendLaunchEvent(enable: Boolean) { autoSendLaunchEvent = enable }
    fun setEnableLog(enable: Boolean) { enableLog = enable }
    fun setPlaySessionEnable(enable: Boolean) { playSessionEnable = enable }
    fun setEnableOAID(enable: Boolean) { enableOAID = enable }
    fun setCustomAndroidIDCallback(callback: CustomAndroidIDCallback) { customAndroidIDCallback = callback }
    fun setLifecycleCallback(callback: BDConvertLifecycleCallback) { lifecycleCallback = callback }

    override fun toString() = "autoSendLaunchEvent=$autoSendLaunchEvent, enableLog=$enableLog, " +
        "playSessionEnable=$playSessionEnable, enableOAID=$enableOAID"
}
