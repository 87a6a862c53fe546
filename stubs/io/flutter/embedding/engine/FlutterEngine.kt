// Stand-in for the Flutter engine's FlutterEngine (not Flutter's code): holds the DartExecutor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine {
    val dartExecutor = DartExecutor()
}
