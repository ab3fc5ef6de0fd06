// Stand-in for the outside startup task that schedules the upload of every stored transport.
package scheduling;

import persistence.PersistedEventStore;
import runtime.TransportTarget;

public final class StartupScheduler {
    /** Schedules one upload attempt for a transport. */
    public interface WorkScheduler {
        void schedule(TransportTarget target, int attempt, boolean force);
    }

    public final PersistedEventStore store;
    public final WorkScheduler scheduler;

    public StartupScheduler(PersistedEventStore store, WorkScheduler scheduler) {
        this.store = store;
        this.scheduler = scheduler;
    }
}
