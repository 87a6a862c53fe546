/*
 * Starts the app through launch(), takes its engine's messenger and checks two things: the
 * one-line answer call() builds from each MethodChannel.Result, such as "success null" or
 * "notImplemented", and the log lines Robolectric's ShadowLog caught. The BDConvert tag holds what
 * the stubbed SDK wrote, so it shows what the app handed on to the SDK. The ByteDanceAttribution
 * tag holds the app's own messages. A known ANDROID_ID is written before every test.
 */
package cn.lorratra.pinkago

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Each job through MainActivity as the app starts it, with the Dart side's calls sent through the
 * engine's messenger. MainActivity's companion keeps its state for the whole run, so each check
 * that rests on it stays inside one test.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The channel names the app must register, checked as an exact set when it starts.
     */
    private val bd = "cn.lorratra.pinkago/bytedance_attribution"
    private val push = "cn.lorratra.pinkago/push_init"
    private val deeplink = "cn.lorratra.pinkago/deeplink"
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so the ID is in place before launch; the device ID test expects this
     * value to stick after a later change.
     */
    @Before
    fun setAndroidId() = setAndroidId("a1b2c3d4")

    private fun setAndroidId(id: String) {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
    }

    private fun messenger(link: String? = null) = launch(link).messenger

    /**
     * Messages the BDConvert stub logged, such as "event launch {}"; the stub logs every report
     * even before its init, so a missing line means the app made no call.
     */
    private fun sdkLog() = ShadowLog.getLogsForTag("BDConvert").map { it.msg }

    private fun appLog() = ShadowLog.getLogsForTag("ByteDanceAttribution").map { it.msg }

    @Test
    fun launcherStartOpensAllThreeChannels() {
        val messenger = messenger()
        assertEquals(setOf(bd, push, deeplink), messenger.handlers.keys)
        // A launcher intent carries no link, so the first read gives null.
        assertEquals("success null", messenger.call(deeplink, "getInitialLink"))
    }

    @Test
    fun getDeviceIdAnswersTheFirstAndroidIdForTheProcess() {
        val messenger = messenger()
        assertEquals("success a1b2c3d4", messenger.call(bd, "getDeviceID"))
        setAndroidId("changed")
        // Still the first ID: the assertion expects it kept for the process, not read again.
        assertEquals("success a1b2c3d4", messenger.call(bd, "getDeviceID"))
    }

    @Test
    fun enableIdfaGetOaidAndInitSdkAnswerFixedValues() {
        val messenger = messenger()
        assertEquals("success null", messenger.call(bd, "enableIDFA"))
        assertEquals("success ", messenger.call(bd, "getOAID"))
        assertEquals("success null", messenger.call(bd, "initSDK", mapOf("userId" to "u1")))
        assertTrue("initSDK called, userId=u1" in appLog())
    }

    @Test
    fun privacyConsentInitialisesOnceAndOpensTheLaunchEvent() {
        val messenger = messenger()
        assertEquals("success null", messenger.call(bd, "sendLaunchEvent"))
        // Before consent the call still succeeds, but nothing reaches the SDK.
        assertTrue(sdkLog().none { it.startsWith("event launch") })

        messenger.call(bd, "onPrivacyAgreed")
        assertEquals("success null", messenger.call(bd, "onPrivacyAgreed"))
        // Exactly one init line proves the second consent call skipped init;
        // autoSendLaunchEvent=false leaves the launch event to sendLaunchEvent.
        assertEquals(1, sdkLog().count { it.startsWith("init: deviceId=a1b2c3d4, autoSendLaunchEvent=false") })
        assertTrue("巨量引擎 SDK 初始化成功" in appLog())
        assertTrue("巨量引擎 SDK 已初始化,跳过重复初始化" in appLog())

        messenger.call(bd, "sendLaunchEvent")
        assertTrue("event launch {}" in sdkLog())
        assertTrue(appLog().any { it.startsWith("事件上报成功: launch") })
    }

    @Test
    fun trackRegisterAndLoginReportTheirEvents() {
        val messenger = messenger()
        assertEquals("success null", messenger.call(bd, "trackRegister"))
        messenger.call(bd, "trackLogin", mapOf("method" to "wechat", "isSuccess" to false))
        // With no arguments, the register event gets method "phone" and isSuccess true.
        assertTrue("event register {\"method\":\"phone\",\"isSuccess\":true}" in sdkLog())
        assertTrue("event login {\"method\":\"wechat\",\"isSuccess\":false}" in sdkLog())
    }

    @Test
    fun trackPurchaseTruncatesTheAmountAndFillsDefaults() {
        val messenger = messenger()
        assertEquals("success null", messenger.call(bd, "trackPurchase", mapOf("currencyAmount" to 9.99, "contentId" to "g1")))
        // A list is not a map, so every argument lookup gives null and all defaults apply, with
        // the amount 0.
        messenger.call(bd, "trackPurchase", listOf(5))
        // Keys appear in the order ConvertReportHelper puts them; 9.99 shows up as 9, cut rather
        // than rounded.
        val defaults = "\"contentNumber\":1,\"paymentChannel\":\"\",\"currency\":\"CNY\",\"isSuccess\":true"
        val empty = "event purchase {\"contentType\":\"\",\"contentName\":\"\",\"contentId\":"
        assertEquals(
            listOf("$empty\"g1\",$defaults,\"currencyAmount\":9}", "$empty\"\",$defaults,\"currencyAmount\":0}"),
            sdkLog().filter { it.startsWith("event purchase") }
        )
    }

    @Test
    fun trackCustomEventKeepsOnlyStringsNumbersAndBooleans() {
        val params = mapOf("to" to "x", "count" to 2, "ok" to true, "none" to null, "tags" to listOf("a"), "map" to mapOf("k" to 1))
        assertEquals("success null", messenger().call(bd, "trackCustomEvent", mapOf("eventName" to "share", "params" to params)))
        // The null, the list and the nested map are dropped; only the string, number and boolean
        // stay.
        assertTrue("event share {\"to\":\"x\",\"count\":2,\"ok\":true}" in sdkLog())
    }

    @Test
    fun unknownMethodsAndBadArgumentsAnswerAsFlutterExpects() {
        val messenger = messenger()
        // A method no handler knows answers notImplemented on every channel.
        for (channel in listOf(bd, push, deeplink)) assertEquals("notImplemented", messenger.call(channel, "nope"))
        val answer = messenger.call(bd, "trackRegister", mapOf("method" to 7))
        // An Integer where a String is read fails with a ClassCastException, which comes back as
        // error code ERROR with the exception's message.
        assertTrue(answer, answer.startsWith("error ERROR class java.lang.Integer cannot be cast"))
    }

    @Test
    fun enableVendorComponentsEnablesTheSixDeclaredComponents() {
        val components = listOf(
            "cn.jpush.android.service.PluginXiaomiPlatformsReceiver", "cn.jpush.android.service.PluginVivoMessageReceiver",
            "cn.jpush.android.asus.AsusPushMessageReceiver", "cn.jpush.android.service.PluginOppoPushService",
            "cn.jpush.android.service.OPCallkitPushMessageService", "cn.jpush.android.service.JHonorService"
        ).map { ComponentName(app, it) }
        // Reads the settings again on each call, so before and after can be compared.
        val states = { components.map { app.packageManager.getComponentEnabledSetting(it) }.toSet() }
        assertEquals(setOf(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT), states())
        assertEquals("success true", messenger().call(push, "enableVendorComponents"))
        assertEquals(setOf(PackageManager.COMPONENT_ENABLED_STATE_ENABLED), states())
    }

    @Test
    fun getInitialLinkAnswersTheStartLinkThenACachedLinkOnce() {
        val controller = launch("pinkago://invite/7")
        val messenger = controller.messenger
        assertEquals("success pinkago://invite/7", messenger.call(deeplink, "getInitialLink"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("pinkago://goods/1")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")))
        // The pinkago link from the first new intent replaced the start link; the https one left
        // it as it was.
        assertEquals("success pinkago://goods/1", messenger.call(deeplink, "getInitialLink"))
        // A read clears the cached link, so the next read gives null.
        assertEquals("success null", messenger.call(deeplink, "getInitialLink"))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("PINKAGO://goods/2")))
        // An upper-case scheme is not taken as a pinkago link.
        assertEquals("success null", messenger.call(deeplink, "getInitialLink"))
    }

    @Test
    fun newPinkagoIntentPushesOnDeepLinkToDart() {
        val controller = launch()
        val pushed = mutableListOf<String>()
        // Records each call the app makes to Dart on this channel; the stub messenger runs it at
        // once, so the list is full when checked.
        controller.messenger.dartHandlers[deeplink] = { pushed += "${it.method} ${it.arguments}" }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("pinkago://goods/3")))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")))
        assertEquals(listOf("onDeepLink pinkago://goods/3"), pushed)
    }
}
