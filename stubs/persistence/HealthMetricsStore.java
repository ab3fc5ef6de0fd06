// Stand-in for the outside store of client health metrics (the drop counts).
package persistence;

public interface HealthMetricsStore {
}
