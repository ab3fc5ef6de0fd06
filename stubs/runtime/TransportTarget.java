// Stand-in for the outside transport (the backend named by an event) that the startup kind schedules.
package runtime;

public record TransportTarget(String name) {
}
