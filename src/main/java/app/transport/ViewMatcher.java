/*
 * Declares a one-method test that says whether an Android view matches.
 */
package app.transport;

import android.view.View;

/** Tells whether a view is one that the caller looks for. */
public interface ViewMatcher {
    boolean matches(View view);
}
