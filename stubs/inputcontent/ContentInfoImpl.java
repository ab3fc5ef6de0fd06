// Stand-in for the outside input-method content info: a content URI, its description and a link.
package inputcontent;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public class ContentInfoImpl {
    private final InputContentInfo info;

    public ContentInfoImpl(Uri contentUri, ClipDescription description, Uri linkUri) {
        info = new InputContentInfo(contentUri, description, linkUri);
    }

    public Uri getContentUri() {
        return info.getContentUri();
    }

    public ClipDescription getDescription() {
        return info.getDescription();
    }

    public Uri getLinkUri() {
        return info.getLinkUri();
    }

    /** Asks for read access to the content URI. */
    public void requestPermission() {
        info.requestPermission();
    }

    /** The platform's {@link InputContentInfo}. */
    public Object unwrap() {
        return info;
    }
}
