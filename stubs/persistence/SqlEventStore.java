// Stand-in for the outside SQLite store of events, drop counts and the last metrics upload time.
package persistence;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import functions.StoreFunction;
import handlers.CursorHandler;
import metrics.DropReason;

public final class SqlEventStore implements PersistedEventStore, HealthMetricsStore {
    /** The time source, in milliseconds. */
    public interface Clock {
        long getTime();
    }

    public static final class Config {
        /** Events older than this are dropped by the upkeep. */
        public final long eventCleanUpAgeMs;

        public Config(long eventCleanUpAgeMs) {
            this.eventCleanUpAgeMs = eventCleanUpAgeMs;
        }
    }

    public final Clock clock;
    public final Config config;
    private final SQLiteDatabase db;

    /** Creates the tables in {@code db} when missing; the metrics window starts now. */
    public SqlEventStore(SQLiteDatabase db, Clock clock, Config config) {
        this.db = db;
        this.clock = clock;
        this.config = config;
        db.execSQL("CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL,"
                + " timestamp_ms INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS log_event_dropped (log_source TEXT NOT NULL, reason TEXT NOT NULL,"
                + " events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))");
        db.execSQL("CREATE TABLE IF NOT EXISTS global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)");
        if (DatabaseUtils.queryNumEntries(db, "global_log_event_state") == 0) {
            db.execSQL("INSERT INTO global_log_event_state VALUES (?)", new Object[] {clock.getTime()});
        }
    }

    public SQLiteDatabase getDb() {
        return db;
    }

    /** Adds {@code count} to the events of {@code logSource} dropped for {@code reason}. */
    public void recordLogEventDropped(long count, DropReason reason, String logSource) {
        SQLiteStatement update = db.compileStatement("UPDATE log_event_dropped SET events_dropped_count ="
                + " events_dropped_count + ? WHERE log_source = ? AND reason = ?");
        update.bindLong(1, count);
        update.bindString(2, logSource);
        update.bindString(3, reason.name());
        if (update.executeUpdateDelete() == 0) {
            db.execSQL("INSERT INTO log_event_dropped (log_source, reason, events_dropped_count) VALUES (?, ?, ?)",
                    new Object[] {logSource, reason.name(), count});
        }
    }

    /** Hands the cursor to the handler and closes it, even when the handler throws. */
    public static Object tryWithCursor(Cursor cursor, CursorHandler handler) {
        try {
            return handler.apply(cursor);
        } finally {
            cursor.close();
        }
    }

    /** Runs the function in one transaction, which commits only when it returns. */
    public Object inTransaction(StoreFunction function) {
        db.beginTransaction();
        try {
            Object result = function.apply(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }
}
