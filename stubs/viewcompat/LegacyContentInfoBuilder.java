// Stand-in for the outside content info builder for platforms before android.view.ContentInfo (API 31).
package viewcompat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

import holders.ObjectHolder;

public final class LegacyContentInfoBuilder implements ContentInfoBuilder {
    public ClipData clip;
    public int source;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void setLinkUri(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /** The filled builder is the content info. */
    @Override
    public ObjectHolder build() {
        return new ObjectHolder(this);
    }
}
