// Stand-in for the outside media metadata that CallbackDispatcher kinds 22 and 25 hand to a player listener.
package media;

public final class MediaMeta {
}
