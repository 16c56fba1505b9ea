// Stand-in for Flutter's engine, which is not served: a method call that the Dart side sends on a
// channel. Only the members that the project calls.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    // The value of one argument when the arguments are a map, else null.
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
