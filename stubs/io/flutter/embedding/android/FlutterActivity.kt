// Stand-in for the Flutter engine's FlutterActivity (not Flutter's code): makes one FlutterEngine
// in onCreate and hands it to configureFlutterEngine, as the engine does for the app.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
    }

    /** No plug-ins are registered here. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
