// Stand-in for the outside builder of content infos (what is handed to a view to receive).
package viewcompat;

import android.net.Uri;
import android.os.Bundle;

import holders.ObjectHolder;

public interface ContentInfoBuilder {
    void setLinkUri(Uri linkUri);

    void setExtras(Bundle extras);

    /** The content info, held as the platform's android.view.ContentInfo or as a filled legacy builder. */
    ObjectHolder build();
}
