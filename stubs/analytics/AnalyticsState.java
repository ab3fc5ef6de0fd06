// Stand-in for the outside analytics state whose current format CallbackDispatcher sets.
package analytics;

import media.TrackFormat;

public class AnalyticsState {
    public TrackFormat currentFormat;
}
