// Stand-in for the outside analytics recorder that a CallbackDispatcher constructor takes and ignores.
package analytics;

public class AnalyticsRecorder {
}
