// Stand-in for the outside format of one media track.
package media;

public final class TrackFormat {
}
