// Stand-in for the outside group of cues that CallbackDispatcher kind 24 hands to a player listener.
package text;

public final class CueBundle {
}
