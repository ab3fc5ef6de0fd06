// Stand-in for the outside host engine's keyboard manager; only its key-handled callback type is used.
package io.flutter.embedding.android;

public final class KeyboardManager {
    private KeyboardManager() {
    }

    public interface Responder {
        /** Told whether a key event was handled. */
        interface OnKeyEventHandledCallback {
            void onKeyEventHandled(boolean handled);
        }
    }
}
