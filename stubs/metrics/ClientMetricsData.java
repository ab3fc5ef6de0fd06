// Stand-in for the outside client metrics: per log source, how many events were dropped and why.
package metrics;

import java.util.List;
import java.util.Map;

public final class ClientMetricsData {
    public final Object window;
    /** {@link LogSourceMetrics} items, one per log source. */
    public final List<Object> logSourceMetrics;
    public final Object globalMetrics;
    public final String appNamespace;

    public ClientMetricsData(Object window, List<Object> logSourceMetrics, Object globalMetrics, String appNamespace) {
        this.window = window;
        this.logSourceMetrics = logSourceMetrics;
        this.globalMetrics = globalMetrics;
        this.appNamespace = appNamespace;
    }

    /** The dropped event counts of one log source. */
    public record LogSourceMetrics(String logSource, Map<DropReason, Long> dropped) {
    }
}
