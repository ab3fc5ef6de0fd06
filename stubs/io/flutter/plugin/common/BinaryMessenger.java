// Stand-in for the Flutter engine's BinaryMessenger: here the Dart side, implemented by the host.
package io.flutter.plugin.common;

/**
 * The Dart side of the channels. A host implements it: it keeps the handler registered for each
 * channel name and calls its onMethodCall to make a call from Dart; invokeMethod delivers a call
 * made by the plugin to Dart.
 */
public interface BinaryMessenger {
    /** handler null unregisters the channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /**
     * Takes MethodCall objects, unlike Flutter's, which sends encoded ByteBuffer messages.
     */
    void invokeMethod(String channel, MethodCall call);
}
