// Stand-in for the outside playback snapshot whose player's metadata CallbackDispatcher kind 25 reads.
package playback;

import media.MediaMeta;

public final class PlaybackSnapshot {
    public final Player player;

    public PlaybackSnapshot(MediaMeta mediaMetadata) {
        this.player = new Player(mediaMetadata);
    }

    /** The player's state in the snapshot. */
    public static final class Player {
        public final MediaMeta mediaMetadata;

        Player(MediaMeta mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
        }
    }
}
