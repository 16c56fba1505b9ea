// Stand-in for Flutter's engine, which is not served: holds the messenger that the Dart side talks
// through. Only the members that the project calls.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
