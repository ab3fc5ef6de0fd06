// Stand-in for the outside trace-label helper that app.transport.TraceUtil calls.
package util;

public final class TraceLabels {
    private TraceLabels() {
    }

    /** Makes a section name usable as a systrace label: a label cannot hold '|' or line breaks. */
    public static String prepare(String name) {
        return name.replace('|', '_').replace('\n', ' ').replace('\r', ' ');
    }
}
