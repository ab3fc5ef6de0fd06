// Stand-in for the outside cursor handler that turns query rows into a result; kind 6 reads log_event_dropped.
package handlers;

import android.database.Cursor;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

import holders.MetricsBuilder;
import metrics.ClientMetricsData;
import metrics.DropReason;
import persistence.SqlEventStore;

public final class CursorHandler {
    private final Map<String, Map<DropReason, Long>> bySource;
    private final MetricsBuilder builder;

    /** The store is where the rows come from; kind 6 needs nothing else from it. */
    public CursorHandler(SqlEventStore store, Map<String, Map<DropReason, Long>> bySource, MetricsBuilder builder, int kind) {
        if (kind != 6) {
            throw new IllegalArgumentException("Unknown cursor handler kind " + kind);
        }
        this.bySource = bySource;
        this.builder = builder;
    }

    /** Kind 6: rows of (log_source, reason, events_dropped_count) give the metrics, sources in name order. */
    public Object apply(Cursor cursor) {
        while (cursor.moveToNext()) {
            bySource.computeIfAbsent(cursor.getString(0), s -> new EnumMap<>(DropReason.class))
                    .merge(DropReason.valueOf(cursor.getString(1)), cursor.getLong(2), Long::sum);
        }
        for (Map.Entry<String, Map<DropReason, Long>> e : new TreeMap<>(bySource).entrySet()) {
            builder.logSourceMetrics.add(new ClientMetricsData.LogSourceMetrics(e.getKey(), Map.copyOf(e.getValue())));
        }
        return builder.build();
    }
}
