// Stand-in for the outside host engine's key channel responder; only its static a(callback, handled) is used.
package io.flutter.embedding.android;

public final class KeyChannelResponder {
    private KeyChannelResponder() {
    }

    /** Passes the framework's answer on to the key event's callback. */
    public static void a(KeyboardManager.Responder.OnKeyEventHandledCallback callback, boolean handled) {
        callback.onKeyEventHandled(handled);
    }
}
