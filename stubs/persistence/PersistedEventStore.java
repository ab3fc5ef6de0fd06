// Stand-in for the outside store of events waiting for upload.
package persistence;

public interface PersistedEventStore {
}
