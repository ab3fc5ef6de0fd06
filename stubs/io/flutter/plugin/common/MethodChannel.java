// Stand-in for the Flutter engine's MethodChannel.
package io.flutter.plugin.common;

/**
 * A named channel on a BinaryMessenger. The handler set here is registered with the messenger,
 * wrapped so that an exception it throws is answered as result.error(exception class, message,
 * null).
 */
public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);
        void error(String errorCode, String errorMessage, Object errorDetails);
        void notImplemented();
    }

    private final BinaryMessenger   mMessenger;
    private final String            mName;

    public MethodChannel(BinaryMessenger messenger, String name) {
        mMessenger = messenger;
        mName = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        mMessenger.setMethodCallHandler(mName, handler == null ? null : (call, result) -> {
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                // Flutter answers with code "error" and the stack trace as details; this stub
                // sends the exception's class name and null.
                result.error(e.getClass().getName(), e.getMessage(), null);
            }
        });
    }

    /** Hands the call to the Dart side; no answer comes back. */
    public void invokeMethod(String method, Object arguments) {
        mMessenger.invokeMethod(mName, new MethodCall(method, arguments));
    }
}
