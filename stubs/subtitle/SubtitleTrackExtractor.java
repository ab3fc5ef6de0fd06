// Stand-in for the outside subtitle extractor that keeps every sample and writes them to its track output.
package subtitle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class SubtitleTrackExtractor {
    /** Every sample parsed so far. */
    public final List<SubtitleSample> samples = new ArrayList<>();
    /** Where output starts; Long.MIN_VALUE + 1 means from the beginning. */
    public long seekTimeUs;
    private final Consumer<SubtitleSample> output;

    public SubtitleTrackExtractor(long seekTimeUs, Consumer<SubtitleSample> output) {
        this.seekTimeUs = seekTimeUs;
        this.output = output;
    }

    public void writeSample(SubtitleSample sample) {
        output.accept(sample);
    }
}
