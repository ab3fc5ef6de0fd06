/*
 * Prepares trace section names by cutting long ones and passing them through a label helper before
 * starting a section.
 */
package app.transport;

import android.os.Trace;

import util.TraceLabels;

public abstract class TraceUtil implements AutoCloseable {
    /**
     * Names of 124 characters or more become their first 124 plus "...", so a 130-character name
     * yields 127 characters.
     */
    public static String truncateName(String name) {
        int SECTION_NAME_LENGTH_LIMIT = 124;
        return name.length() >= SECTION_NAME_LENGTH_LIMIT
                ? name.substring(0, SECTION_NAME_LENGTH_LIMIT) + "..."
                : name;
    }

    public static void beginSection(String name) {
        Trace.beginSection(TraceLabels.prepare(truncateName(name)));
    }
}
