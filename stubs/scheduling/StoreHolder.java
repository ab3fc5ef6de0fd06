// Stand-in for the outside task that holds the metrics store whose drop counts it resets.
package scheduling;

import persistence.HealthMetricsStore;

public final class StoreHolder {
    public final HealthMetricsStore store;

    public StoreHolder(HealthMetricsStore store) {
        this.store = store;
    }
}
