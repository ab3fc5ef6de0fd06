// Stand-in for the outside audio attributes that CallbackDispatcher kind 23 hands to a player listener.
package media;

public final class AudioAttrs {
}
