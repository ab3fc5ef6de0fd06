// Stand-in for the outside group of tracks that CallbackDispatcher builds track candidates for.
package media;

public final class TrackGroupData {
    public final int length;
    public final TrackFormat[] formats;

    public TrackGroupData(TrackFormat... formats) {
        this.formats = formats.clone();
        this.length = formats.length;
    }
}
