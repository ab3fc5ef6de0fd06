/*
 * Runs the event store's upkeep jobs through CallbackDispatcher as a printed example rather than a
 * checked test. It builds an in-memory SqlEventStore whose clock reads a shared one-element array,
 * inserts four rows and then dispatches kinds 0, 19, 18, 20 and 18 again. Order matters: the
 * clean-up runs before the first metrics read, and the clock is moved forward before the reset and
 * the second metrics read. No assertion is made; only the printed lines show the results.
 */
package app.transport;

import android.database.sqlite.SQLiteDatabase;

import metrics.ClientMetricsData;
import persistence.SqlEventStore;
import scheduling.StartupScheduler;
import scheduling.StoreHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the event store upkeep through CallbackDispatcher and prints what each kind returns:
 * mvn -q test -Dtest=EventStoreExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EventStoreExample {
    @Test
    public void run() {
        // A one-element array lets the clock lambda read a value the test can change later, since
        // a captured local must stay effectively final.
        long[] now = {1_000_000L};
        // Events older than 600,000 ms are cleaned up.
        SqlEventStore store = new SqlEventStore(SQLiteDatabase.create(null), () -> now[0], new SqlEventStore.Config(600_000L));
        // With the clock at 1,000,000 ms, the rows at 100,000, 200,000 and 300,000 are more than
        // 600,000 ms old, and only the backend-b row at 900,000 is younger.
        Object[][] events = {{"backend-a", 100_000L}, {"backend-a", 300_000L}, {"backend-b", 200_000L}, {"backend-b", 900_000L}};
        for (Object[] event : events) {
            // Each row array is passed as the bind arguments, filling the two placeholders in
            // column order.
            store.getDb().execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", event);
        }
        System.out.println("clock " + now[0] + " ms, " + events.length + " events stored");

        // Kind 0 gets a StartupScheduler instead of the store, and its callback prints every
        // schedule request it is given.
        new CallbackDispatcher(0, new StartupScheduler(store, (target, attempt, force) ->
                System.out.println("default: schedule " + target.name() + " attempt " + attempt))).execute();
        System.out.println("19 (clean up): deleted " + new CallbackDispatcher(19, store).execute() + " events");
        ClientMetricsData metrics = (ClientMetricsData) new CallbackDispatcher(18, store).execute();
        System.out.println("18 (metrics): " + metrics.logSourceMetrics);
        // The same array backs the store's clock, so the reset and the following metrics read both
        // see 1,500,000 ms.
        now[0] = 1_500_000L;
        System.out.println("20 (reset at " + now[0] + " ms): " + new CallbackDispatcher(20, new StoreHolder(store)).execute());
        metrics = (ClientMetricsData) new CallbackDispatcher(18, store).execute();
        System.out.println("18 (metrics): " + metrics.logSourceMetrics);
    }
}
