// Stand-in for the Flutter engine's MethodCall (no registry serves io.flutter).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Maps only; Flutter's also reads JSONObject.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
