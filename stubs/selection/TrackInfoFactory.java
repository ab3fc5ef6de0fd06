// Stand-in for the outside factory of track candidates for one track group.
package selection;

import collect.FrozenList;
import media.TrackGroupData;

public interface TrackInfoFactory {
    FrozenList createTrackInfos(int rendererIndex, TrackGroupData trackGroup, int[] formatSupport);
}
