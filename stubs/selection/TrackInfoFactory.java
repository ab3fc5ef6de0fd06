// Stand-in for the outside factory of track candidates for one track group.
package selection;

import com.google.common.collect.ImmutableList;
import media.TrackGroupData;

public interface TrackInfoFactory {
    ImmutableList createTrackInfos(int rendererIndex, TrackGroupData trackGroup, int[] formatSupport);
}
