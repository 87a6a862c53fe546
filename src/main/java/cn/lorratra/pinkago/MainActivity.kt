package cn.lorratra.pinkago

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.depend.CustomAndroidIDCallback
import com.bytedance.ads.convert.event.ConvertReportHelper

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import org.json.JSONObject

class MainActivity : FlutterActivity() {

    /**
     * Guards initByteDanceConvertSDK so repeated onPrivacyAgreed calls initialise only once; it is
     * set before BDConvert.init runs, so a call that throws is not retried on this instance.
     */
    private var byteDanceSDKInitialized = false

    /**
     * 深链 MethodChannel 引用,onNewIntent 时通过它向 Dart 端推送 onDeepLink。
     */
    private var deeplinkChannel: MethodChannel? = null

    /**
     * onNewIntent 收到的 pinkago:// URL。
     * 先缓存在这里;getInitialLink 调用时回吐一次后清空。
     */
    private var pendingDeepLink: String? = null

    /**
     * Registers all three handlers each time the engine is configured, and deeplinkChannel is
     * replaced with the newest channel so onNewIntent pushes to the current engine.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Every branch answers result exactly once, and any exception from an argument cast or the
        // SDK becomes result.error with code "ERROR" and the exception message.
        MethodChannel(messenger, CHANNEL)
            .setMethodCallHandler { call, result ->
                try {
                    when (call.method) {
                        "enableIDFA" -> {
                            result.success(null)
                        }

                        "getDeviceID" -> {
                            // Served from the shared cache, so Dart gets the same value that the
                            // SDK's custom Android ID callback returns.
                            result.success(getAndroidID(this))
                        }

                        "getOAID" -> {
                            result.success("")
                        }

                        "initSDK" -> {
                            val userId = call.argument<String>("userId")
                            Log.d(TAG, "initSDK called, userId=${userId ?: ""}")
                            result.success(null)
                        }

                        "trackRegister" -> {
                            // Missing arguments default to method "phone" and success true, so a
                            // call with no arguments reports a successful phone registration.
                            val method = call.argument<String>("method") ?: "phone"
                            val isSuccess = call.argument<Boolean>("isSuccess") ?: true
                            ConvertReportHelper.onEventRegister(method, isSuccess)
                            Log.d(TAG, "trackRegister: method=$method, success=$isSuccess")
                            result.success(null)
                        }

                        "trackLogin" -> {
                            val method = call.argument<String>("method") ?: "phone"
                            val isSuccess = call.argument<Boolean>("isSuccess") ?: true
                            ConvertReportHelper.onLoginEvent(method, isSuccess)
                            Log.d(TAG, "trackLogin: method=$method, success=$isSuccess")
                            result.success(null)
                        }

                        "trackPurchase" -> {
                            // Reads the whole argument map and casts through Number, so integer
                            // and floating values both work. Arguments that are not a map become
                            // an empty map, and every field then falls back to its default.
                            val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any>()
                            // currencyAmount is converted to Double and then truncated toward
                            // zero, so 9.99 becomes 9 and a missing amount becomes 0;
                            // contentNumber defaults to 1 and currency to CNY.
                            ConvertReportHelper.onEventPurchase(
                                contentType = args["contentType"] as? String ?: "",
                                contentName = args["contentName"] as? String ?: "",
                                contentId = args["contentId"] as? String ?: "",
                                contentNumber = (args["contentNumber"] as? Number)?.toInt() ?: 1,
                                paymentChannel = args["paymentChannel"] as? String ?: "",
                                currency = args["currency"] as? String ?: "CNY",
                                isSuccess = args["isSuccess"] as? Boolean ?: true,
                                currencyAmount = ((args["currencyAmount"] as? Number)?.toDouble() ?: 0.0).toInt()
                            )
                            Log.d(TAG, "trackPurchase called")
                            result.success(null)
                        }

                        "onPrivacyAgreed" -> {
                            // Privacy consent is the only path that runs BDConvert.init and sets
                            // appContext, so track calls made before it reach ConvertReportHelper
                            // before init has run.
                            initByteDanceConvertSDK()
                            result.success(null)
                        }

                        "trackCustomEvent" -> {
                            val eventName = call.argument<String>("eventName") ?: ""
                            val params = call.argument<Map<String, Any?>>("params") ?: emptyMap()
                            val jsonObject = JSONObject()
                            for ((key, value) in params) {
                                // Only strings, numbers and booleans are copied; nulls, nested
                                // maps and lists are dropped without notice, so {count: 2, tags:
                                // [...]} reports only count.
                                when (value) {
                                    is String -> jsonObject.put(key, value)
                                    is Number -> jsonObject.put(key, value)
                                    is Boolean -> jsonObject.put(key, value)
                                    else -> {}
                                }
                            }
                            ConvertReportHelper.onEventV3(eventName, jsonObject)
                            Log.d(TAG, "trackCustomEvent: $eventName")
                            result.success(null)
                        }

                        "sendLaunchEvent" -> {
                            // Does nothing until onPrivacyAgreed has stored appContext, and the
                            // SDK is configured not to send the launch event on its own.
                            sendLaunchEvent()
                            Log.d(TAG, "sendLaunchEvent called")
                            result.success(null)
                        }

                        else -> {
                            result.notImplemented()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Method ${call.method} error: ${e.message}", e)
                    result.error("ERROR", e.message, null)
                }
            }

        // ===== 厂商推送通道启用 Channel =====
        MethodChannel(messenger, "cn.lorratra.pinkago/push_init")
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "enableVendorComponents" -> {
                        // Replies true even when some components failed, because
                        // enableVendorPushComponents only logs each failure.
                        enableVendorPushComponents()
                        result.success(true)
                    }
                    else -> {
                        result.notImplemented()
                    }
                }
            }

        // ===== 深链通道 =====
        // Dart 端通过 getInitialLink 主动拉取 pinkago:// 链接。
        // Native 端在 onNewIntent 时反向调用 onDeepLink 推送到 Dart。
        val channel = MethodChannel(messenger, DEEPLINK_CHANNEL)
        deeplinkChannel = channel
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getInitialLink" -> {
                    // A link cached by onNewIntent wins over the intent that started the activity.
                    // Clearing the cache leaves the activity intent unchanged, so a later call can
                    // return the same link again when that intent carries the scheme.
                    val link = pendingDeepLink ?: pinkagoLink(intent)
                    pendingDeepLink = null
                    result.success(link)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent makes getInitialLink read the newest intent rather than
        // the one that first started the activity.
        setIntent(intent)
        val link = pinkagoLink(intent) ?: return
        pendingDeepLink = link
        // deeplinkChannel is null until configureFlutterEngine has run; the link then waits in
        // pendingDeepLink until getInitialLink is called.
        deeplinkChannel?.invokeMethod("onDeepLink", link)
    }

    /**
     * 仅取 pinkago:// scheme,其他 intent(普通桌面启动)不算深链。
     */
    private fun pinkagoLink(intent: Intent?): String? {
        // The prefix test is case-sensitive and covers the whole data string, so an intent with no
        // data or an upper-case scheme returns null.
        val data = intent?.dataString ?: return null
        return if (data.startsWith(PINKAGO_SCHEME)) data else null
    }

    /**
     * 启用各厂商推送通道的 manifest 组件。
     */
    private fun enableVendorPushComponents() {
        // 各厂商特有通道组件
        val vendorComponents = listOf(
            // 小米
            "cn.jpush.android.service.PluginXiaomiPlatformsReceiver",
            // vivo
            "cn.jpush.android.service.PluginVivoMessageReceiver",
            // 华硕
            "cn.jpush.android.asus.AsusPushMessageReceiver",
            // OPPO 通道
            "cn.jpush.android.service.PluginOppoPushService",
            "cn.jpush.android.service.OPCallkitPushMessageService",
            // HONOR
            "cn.jpush.android.service.JHonorService",
        )

        // Each component is enabled on its own. A failure for one, such as a class not declared in
        // this package's manifest, is logged and the loop moves on.
        for (componentName in vendorComponents) {
            try {
                val component = ComponentName(packageName, componentName)
                // DONT_KILL_APP keeps the running process alive while the component state changes,
                // and PackageManager keeps the new state across restarts.
                packageManager.setComponentEnabledSetting(
                    component,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                Log.d(TAG, "厂商通道组件已启用: $componentName")
            } catch (e: Exception) {
                Log.w(TAG, "启用厂商通道组件失败: $componentName, ${e.message}")
            }
        }
    }

    private fun getAndroidID(context: Context): String {
        // The first result is cached for the process, including the empty string from a failed or
        // null lookup, so the lookup is never retried.
        return cachedAndroidID ?: run {
            val androidID = try {
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            } catch (e: Exception) { "" }
            cachedAndroidID = androidID
            androidID
        }
    }

    private fun initByteDanceConvertSDK() {
        if (byteDanceSDKInitialized) {
            Log.d(TAG, "巨量引擎 SDK 已初始化,跳过重复初始化")
            return
        }
        byteDanceSDKInitialized = true
        // Stored in the companion so the static sendLaunchEvent can reach the SDK without holding
        // an activity reference.
        appContext = applicationContext
        Log.d(TAG, "巨量引擎 SDK 开始初始化(after privacy consent)")

        val config = BDConvertConfig()
        // Launch events are left to Dart's sendLaunchEvent call rather than sent automatically at
        // init.
        config.setAutoSendLaunchEvent(false)
        config.setEnableLog(false)
        config.setPlaySessionEnable(true)
        config.setEnableOAID(true)
        // Gives the SDK the same cached Android ID that Dart receives from getDeviceID, read here so
        // that the process-wide SDK keeps no reference to this activity.
        val androidID = getAndroidID(applicationContext)
        config.setCustomAndroidIDCallback(object : CustomAndroidIDCallback {
            override fun get(): String = androidID
        })
        // The callbacks only log; a failure neither resets byteDanceSDKInitialized nor reaches
        // Dart.
        config.setLifecycleCallback(object : BDConvertLifecycleCallback {
            override fun onInitSuccess() {
                Log.d(TAG, "巨量引擎 SDK 初始化成功")
            }

            override fun onInitFailure(reason: Int, throwable: Throwable?) {
                Log.e(TAG, "巨量引擎 SDK 初始化失败: reason=$reason", throwable)
            }

            override fun onEventSendSuccess(eventName: String, requestId: String) {
                Log.d(TAG, "事件上报成功: $eventName, requestId=$requestId")
            }

            override fun onEventSendFailure(eventName: String, reason: Int, requestId: String, throwable: Throwable?) {
                Log.e(TAG, "事件上报失败: $eventName, reason=$reason", throwable)
            }

            override fun onOtherError(reason: Int, throwable: Throwable?) {
                Log.e(TAG, "SDK错误: reason=$reason", throwable)
            }
        })

        // The cast to Application holds because the application context of an Android app is its
        // Application instance.
        BDConvert.init(applicationContext as Application, config)
        Log.d(TAG, "巨量引擎 SDK 初始化完成")
    }

    companion object {
        private const val CHANNEL = "cn.lorratra.pinkago/bytedance_attribution"
        private const val DEEPLINK_CHANNEL = "cn.lorratra.pinkago/deeplink"
        private const val PINKAGO_SCHEME = "pinkago://"
        private const val TAG = "ByteDanceAttribution"

        /**
         * Stays null until initByteDanceConvertSDK runs, and while it is null sendLaunchEvent
         * skips the SDK call.
         */
        private var appContext: Context? = null

        /**
         * Volatile, so a value written by one thread is visible to any other thread that calls
         * getAndroidID.
         */
        @Volatile
        private var cachedAndroidID: String? = null

        fun sendLaunchEvent() {
            appContext?.let { BDConvert.sendLaunchEvent(it) }
        }
    }
}
