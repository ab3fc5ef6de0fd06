// Stand-in for the outside compat text field widget that content is committed to.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.EditText;

/**
 * Behaves as a plain EditText in this stub, with only the Context constructor; the real
 * AppCompatEditText also has constructors taking an AttributeSet and a style attribute, and adds
 * background tinting and compat text support.
 */
public class AppCompatEditText extends EditText {
    public AppCompatEditText(Context context) {
        super(context);
    }
}
