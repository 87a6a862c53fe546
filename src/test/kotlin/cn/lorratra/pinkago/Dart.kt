package cn.lorratra.pinkago

import android.content.Intent
import android.net.Uri
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Android's part: starts the activity that the manifest gives for the launcher intent, or for a
 * VIEW intent of [link], as the package manager resolves it.
 */
fun launch(link: String? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    else Intent(Intent.ACTION_VIEW, Uri.parse(link)).let { it.setComponent(it.resolveActivity(app.packageManager)) }
    @Suppress("UNCHECKED_CAST")
    val activity = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activity, intent).setup()
}

/** The messenger of the engine that the launched activity was given. */
val ActivityController<MainActivity>.messenger get() = get().flutterEngine.dartExecutor.binaryMessenger

/** Dart's part: a call on [channel], and what came back as one line. */
fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): String {
    var answer = "no answer"
    send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) { answer = "success $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error $errorCode $errorMessage" }
        override fun notImplemented() { answer = "notImplemented" }
    })
    return answer
}
