// Stand-in for the outside timed metadata entries that CallbackDispatcher kind 26 hands to a player listener.
package media;

public final class MetadataEntries {
}
