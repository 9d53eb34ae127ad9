// Stand-in for Flutter's method channels (part of the host program, which no registry here
// serves): a channel registers its handler on the messenger under its name, and the messenger's
// send is the entry by which a call from the Dart side reaches that handler.
package io.flutter.plugin.common

/**
 * Flutter's BinaryMessenger is an interface that carries encoded ByteBuffer messages.
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** A call from the Dart side; a channel with no handler answers notImplemented. */
    fun send(channel: String, method: String, arguments: Map<String, Any?>?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * There is no error method, unlike Flutter's Result, which also has error(code, message,
     * details).
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.setHandler(name, handler)
    }
}
