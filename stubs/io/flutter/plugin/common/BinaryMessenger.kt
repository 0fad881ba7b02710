// Stand-in for the Flutter engine's messenger (no registry serves io.flutter): it keeps each channel's
// handler, delivers the Dart side's calls to it, and keeps the calls that Android made to Dart in order.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val toDart = mutableListOf<MethodCall>()

    /** A call from the Dart side; a throw in the handler becomes an error reply, as in the engine. */
    fun send(channel: String, call: MethodCall): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.also { it.notImplemented() }
        try {
            handler.onMethodCall(call, reply)
        } catch (e: RuntimeException) {
            // Details are null here; Flutter's method channel sends the stack trace.
            reply.error("error", e.message, null)
        }
        return reply
    }

    class Reply : MethodChannel.Result {
        private var text = "no reply"
        override fun success(result: Any?) { text = "success: $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { text = "error: $errorCode $errorMessage" }
        override fun notImplemented() { text = "notImplemented" }
        override fun toString() = text
    }
}
