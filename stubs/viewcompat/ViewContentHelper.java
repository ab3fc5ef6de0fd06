// Stand-in for the outside view helper that hands content to a view to receive.
package viewcompat;

import android.content.ClipData;
import android.text.Editable;
import android.view.ContentInfo;

import androidx.appcompat.widget.AppCompatEditText;

import holders.ObjectHolder;

public final class ViewContentHelper {
    private ViewContentHelper() {
    }

    /** Returns the part of the content that the view did not take, or null when it took all. */
    public static ObjectHolder performReceiveContent(AppCompatEditText view, ObjectHolder content) {
        if (content.value instanceof ContentInfo) {
            ContentInfo rest = view.performReceiveContent((ContentInfo) content.value);
            return rest == null ? null : new ObjectHolder(rest);
        }
        // Before API 31 the view has no receiver of its own: the clip goes in as text at the selection.
        ClipData clip = ((LegacyContentInfoBuilder) content.value).clip;
        Editable text = view.getText();
        int start = Math.max(0, view.getSelectionStart());
        int end = Math.max(start, view.getSelectionEnd());
        for (int i = 0; i < clip.getItemCount(); i++) {
            CharSequence item = clip.getItemAt(i).coerceToText(view.getContext());
            text.replace(start, end, item);
            start += item.length();
            end = start;
        }
        return null;
    }
}
