// Stand-in for the outside cues with their time span that a subtitle parser hands on.
package subtitle;

import java.util.List;

public final class TimedCues {
    /** The cue texts. */
    public final List<String> cues;
    public final long startTimeUs;
    public final long durationUs;
    public final long endTimeUs;

    public TimedCues(List<String> cues, long startTimeUs, long durationUs) {
        this.cues = List.copyOf(cues);
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.endTimeUs = startTimeUs + durationUs;
    }
}
