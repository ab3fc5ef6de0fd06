// Stand-in for the outside player listener that CallbackDispatcher kinds 22 to 27 call.
package media;

import com.google.common.collect.ImmutableList;
import text.CueBundle;

public interface PlayerListener {
    void onMediaMetadataChanged(MediaMeta metadata);

    void onAudioAttributesChanged(AudioAttrs attributes);

    void onCues(CueBundle cues);

    void onCues(ImmutableList cues);

    void onMetadata(MetadataEntries metadata);
}
