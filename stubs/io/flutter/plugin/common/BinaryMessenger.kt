// Stand-in for the Flutter engine's BinaryMessenger (not Flutter's code): routes method calls by
// channel name between the native handlers and the Dart side, with no codec.
package io.flutter.plugin.common

class BinaryMessenger {
    /** Native handlers, one a channel, set through MethodChannel.setMethodCallHandler. */
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side's handlers, one a channel, which MethodChannel.invokeMethod reaches. */
    val dartHandlers = HashMap<String, (MethodCall) -> Unit>()

    /** A call from the Dart side on [channel]; with no handler set it answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
