// Stand-in for the outside builder of client metrics that CallbackDispatcher kind 18 fills.
package holders;

import java.util.List;

import metrics.ClientMetricsData;

public final class MetricsBuilder {
    public Object window;
    /** Holds {@link ClientMetricsData.LogSourceMetrics} items. */
    public List<Object> logSourceMetrics;
    public Object globalMetrics;
    public String appNamespace;

    public ClientMetricsData build() {
        return new ClientMetricsData(window, List.copyOf(logSourceMetrics), globalMetrics, appNamespace);
    }
}
