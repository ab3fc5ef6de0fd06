// Stand-in for the outside track candidate (one track of a group) that CallbackDispatcher builds.
package selection;

import media.TrackFormat;
import media.TrackGroupData;

/**
 * Holds one track of a group, taking its format from group.formats at trackIndex.
 */
public final class TrackCandidate {
    public final int rendererIndex;
    public final TrackGroupData group;
    public final int trackIndex;
    public final TrackFormat format;
    public final SelectorParameters parameters;
    public final int formatSupport;

    public TrackCandidate(int rendererIndex, TrackGroupData group, int trackIndex, SelectorParameters parameters, int formatSupport) {
        this.rendererIndex = rendererIndex;
        this.group = group;
        this.trackIndex = trackIndex;
        this.format = group.formats[trackIndex];
        this.parameters = parameters;
        this.formatSupport = formatSupport;
    }
}
