/*
 * Exercises CallbackDispatcher, which takes a code (an int, or null in one case) and a target.
 * Depending on what the test calls, it serves as a class matcher, a consumer, a task, a track
 * candidate factory, a listener invoker, a callback forwarder, a content committer or a database
 * helper factory. Each test wraps real Android objects under Robolectric and checks the effects on
 * the target. The event store tests drive time through a mutable array so that age-based cleanup
 * and metric stamps can be checked against exact milliseconds.
 */
package app.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import analytics.AnalyticsState;
import com.google.common.collect.ImmutableList;
import credentialcallbacks.CredentialCallback;
import credentialcallbacks.ResultCallback;
import cues.CueEncoding;
import holders.ObjectHolder;
import inputcontent.ContentInfoImpl;
import io.flutter.embedding.android.KeyboardManager;
import media.AudioAttrs;
import media.MediaMeta;
import media.MetadataEntries;
import media.PlayerListener;
import media.TrackFormat;
import media.TrackGroupData;
import metrics.ClientMetricsData;
import metrics.ClientMetricsData.LogSourceMetrics;
import metrics.DropReason;
import model.OpenHelperCallback;
import persistence.SqlEventStore;
import playback.PlaybackSnapshot;
import scheduling.StartupScheduler;
import scheduling.StoreHolder;
import selection.SelectorParameters;
import selection.TrackCandidate;
import sqldb.OpenHelperConfig;
import subtitle.SubtitleSample;
import subtitle.SubtitleTrackExtractor;
import subtitle.TimedCues;
import text.CueBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric supplies the Android runtime that View, Bundle, Uri, ContentInfo and SQLiteDatabase
 * need on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackDispatcherTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void matchesViewsByClass() {
        // Classes are matched by subtype: AppCompatEditText matches because it descends from
        // TextView, while a plain View is neither a Bundle nor a TextView.
        CallbackDispatcher matcher = new CallbackDispatcher(0, new Class[] {Bundle.class, TextView.class});
        assertTrue(matcher.matches(new AppCompatEditText(context)));
        assertFalse(matcher.matches(new View(context)));
        // An empty class array matches nothing, even a TextView.
        assertFalse(new CallbackDispatcher(0, new Class[0]).matches(new TextView(context)));
    }

    @Test
    public void cuesAreWrittenFromTheSeekTimeOnOrCollected() {
        List<SubtitleSample> written = new ArrayList<>();
        SubtitleTrackExtractor extractor = new SubtitleTrackExtractor(1_000_000L, written::add);
        CallbackDispatcher toExtractor = new CallbackDispatcher(10, extractor);
        // The early cue covers 0 plus 500,000 and ends before the extractor's 1,000,000; the late
        // one, 900,000 plus 200,000, runs to 1,100,000 and so reaches past it.
        toExtractor.accept(new TimedCues(List.of("early"), 0L, 500_000L));
        toExtractor.accept(new TimedCues(List.of("late"), 900_000L, 200_000L));

        // Both cues land in samples, but only the late one is written, keeping its own start of
        // 900,000 rather than 1,000,000, with its text and duration encoded as data.
        assertEquals(2, extractor.samples.size());
        assertEquals(1, written.size());
        assertEquals(900_000L, written.get(0).timeUs);
        assertArrayEquals(CueEncoding.encode(List.of("late"), 200_000L), written.get(0).data);

        ImmutableList.Builder<Object> collected = ImmutableList.builder();
        TimedCues cues = new TimedCues(List.of("a", "b"), 0L, 1L);
        // With a list builder as the target, code 0 adds the TimedCues object itself, unchanged.
        new CallbackDispatcher(0, collected).accept(cues);
        assertEquals(List.of(cues), collected.build());
    }

    @Test
    public void eventStoreUpkeep() {
        // A one-element array lets the store's clock lambda read a value that the test moves
        // later.
        long[] now = {1_000_000L};
        SqlEventStore store = newStore(now);
        addEvent(store, "A", 100_000L);
        addEvent(store, "A", 300_000L);
        addEvent(store, "B", 350_000L);
        addEvent(store, "B", 900_000L);
        addEvent(store, "C", 950_000L);

        List<String> scheduled = new ArrayList<>();
        // Code 0 around a StartupScheduler schedules A, B and C once each, with attempt 1 and
        // force false, however many events each transport holds.
        new CallbackDispatcher(0, new StartupScheduler(store, (target, attempt, force) ->
                scheduled.add(target.name() + attempt + force))).execute();
        assertEquals(List.of("A1false", "B1false", "C1false"), scheduled);

        // One drop is recorded for A by hand before the cleanup, to check that the cleanup adds to
        // an existing count.
        store.recordLogEventDropped(1, DropReason.MESSAGE_TOO_OLD, "A");
        // Code 19 deletes the three events more than 600,000 ms older than now (1,000,000 −
        // 350,000 = 650,000 at the least), returns 3, and leaves the events at 900,000 and
        // 950,000.
        assertEquals(3, new CallbackDispatcher(19, store).execute());
        assertEquals(2, DatabaseUtils.queryNumEntries(store.getDb(), "events"));

        // Code 18 reads the metrics: A has 3 MESSAGE_TOO_OLD drops (the manual 1 plus its 2
        // cleaned events) and B has 1; C lost nothing and does not appear.
        ClientMetricsData metrics = (ClientMetricsData) new CallbackDispatcher(18, store).execute();
        assertEquals(List.of(new LogSourceMetrics("A", Map.of(DropReason.MESSAGE_TOO_OLD, 3L)),
                new LogSourceMetrics("B", Map.of(DropReason.MESSAGE_TOO_OLD, 1L))), metrics.logSourceMetrics);

        now[0] = 2_000_000L;
        // Code 20 on a StoreHolder returns null, empties the drop counts and stores the clock's
        // 2,000,000 as the last metrics upload.
        assertNull(new CallbackDispatcher(20, new StoreHolder(store)).execute());
        assertEquals(List.of(), ((ClientMetricsData) new CallbackDispatcher(18, store).execute()).logSourceMetrics);
        assertEquals(2_000_000L, DatabaseUtils.longForQuery(store.getDb(),
                "SELECT last_metrics_upload_ms FROM global_log_event_state", null));
    }

    @Test
    public void failedDropRecordKeepsTheOldEvents() {
        SqlEventStore store = newStore(new long[] {1_000_000L});
        addEvent(store, "A", 100_000L);
        store.getDb().execSQL("DROP TABLE log_event_dropped");

        // The SQLiteException reaches the caller, and the old event is still there after the
        // failed drop record.
        assertThrows(SQLiteException.class, () -> new CallbackDispatcher(19, store).execute());
        assertEquals(1, DatabaseUtils.queryNumEntries(store.getDb(), "events"));
    }

    @Test
    public void buildsOneCandidatePerTrack() {
        TrackFormat first = new TrackFormat();
        TrackFormat second = new TrackFormat();
        SelectorParameters parameters = new SelectorParameters();
        ImmutableList candidates = new CallbackDispatcher(0, parameters)
                .createTrackInfos(2, new TrackGroupData(first, second), new int[] {4, 3});

        assertEquals(2, candidates.size());
        // The second candidate takes track index 1, the group's second format, the shared
        // parameters, and 3, the support value at index 1 of the array.
        TrackCandidate candidate = (TrackCandidate) candidates.get(1);
        assertEquals(2, candidate.rendererIndex);
        assertEquals(1, candidate.trackIndex);
        assertSame(second, candidate.format);
        assertSame(parameters, candidate.parameters);
        assertEquals(3, candidate.formatSupport);
    }

    @Test
    public void playerListenerEventsAndAnalyticsFormat() {
        List<Object> heard = new ArrayList<>();
        PlayerListener listener = new PlayerListener() {
            @Override public void onMediaMetadataChanged(MediaMeta metadata) { heard.add(metadata); }
            @Override public void onAudioAttributesChanged(AudioAttrs attributes) { heard.add(attributes); }
            @Override public void onCues(CueBundle cues) { heard.add(cues); }
            @Override public void onCues(ImmutableList cues) { heard.add(cues); }
            @Override public void onMetadata(MetadataEntries metadata) { heard.add(metadata); }
        };
        MediaMeta meta = new MediaMeta();
        MediaMeta snapshotMeta = new MediaMeta();
        Object[] payloads = {meta, new AudioAttrs(), new CueBundle(), new PlaybackSnapshot(snapshotMeta),
                new MetadataEntries(), ImmutableList.of("cue")};
        for (int i = 0; i < payloads.length; i++) {
            // Payload i goes with code 22 + i, so codes 22 to 27 each drive one listener callback.
            new CallbackDispatcher(22 + i, payloads[i]).invoke(listener);
        }
        // The PlaybackSnapshot at code 25 delivers the MediaMeta it wraps, not itself; every other
        // payload arrives as given.
        assertEquals(List.of(meta, payloads[1], payloads[2], snapshotMeta, payloads[4], payloads[5]), heard);

        TrackFormat format = new TrackFormat();
        AnalyticsState state = new AnalyticsState();
        // With a null code and a TrackFormat, invoke stores the format on the AnalyticsState as
        // its current format.
        new CallbackDispatcher(null, format).invoke(state);
        assertSame(format, state.currentFormat);
    }

    @Test
    public void keyEventResponseReachesTheCallback() {
        List<Boolean> handled = new ArrayList<>();
        KeyboardManager.Responder.OnKeyEventHandledCallback callback = handled::add;
        // Code 0 around a key event callback passes the handled flag straight through.
        new CallbackDispatcher(0, callback).onFrameworkResponse(true);
        assertEquals(List.of(true), handled);
    }

    @Test
    public void credentialResultsReachTheirCallbacks() {
        List<Object> results = new ArrayList<>();
        // Codes 13 and 14 each forward onSuccess to the callback type they wrap, in call order.
        new CallbackDispatcher(13, (CredentialCallback) results::add).onSuccess("credential");
        new CallbackDispatcher(14, (ResultCallback) results::add).onSuccess("response");
        assertEquals(List.of("credential", "response"), results);
    }

    @Test
    public void committedContentReachesTheView() {
        Uri content = Uri.parse("content://com.example/image/1");
        Uri link = Uri.parse("https://example.com/1");
        ContentInfoImpl info = new ContentInfoImpl(content, new ClipDescription("image", new String[] {"image/png"}), link);
        List<ContentInfo> received = new ArrayList<>();
        AppCompatEditText view = receivingView(received);
        Bundle callerExtras = new Bundle();
        callerExtras.putString("from", "ime");

        // Code 0 around a view commits the wrapped content with flags 1 and returns true once the
        // view's receiver has taken it.
        assertTrue(new CallbackDispatcher(0, view).commitContent(new ObjectHolder(info), 1, callerExtras));

        ContentInfo got = received.get(0);
        // The delivered ContentInfo is marked as coming from the input method and keeps the clip
        // URI, the link URI and the caller's extras.
        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, got.getSource());
        assertEquals(content, got.getClip().getItemAt(0).getUri());
        assertEquals(link, got.getLinkUri());
        assertEquals("ime", got.getExtras().getString("from"));
        // The unwrapped content info is added to the delivered extras under the androidx key,
        // while the caller's own bundle is left without that key.
        assertSame(info.unwrap(), got.getExtras().getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO"));
        assertFalse(callerExtras.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"));
    }

    @Test
    public void refusedPermissionDeliversNothing() {
        ContentInfoImpl info = new ContentInfoImpl(Uri.parse("content://com.example/1"),
                new ClipDescription("image", new String[] {"image/png"}), null) {
            @Override
            public void requestPermission() {
                throw new SecurityException("refused");
            }
        };
        List<ContentInfo> received = new ArrayList<>();
        // A SecurityException from requestPermission makes commitContent return false, and nothing
        // reaches the view.
        assertFalse(new CallbackDispatcher(0, receivingView(received)).commitContent(new ObjectHolder(info), 1, null));
        assertTrue(received.isEmpty());
    }

    @Test
    public void openHelperFactoryOpensNamedDatabasesOnly() {
        // Version 1 callback whose onCreate makes an empty notes table; onUpgrade has nothing to
        // do for a fresh database.
        OpenHelperCallback callback = new OpenHelperCallback(1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE notes (text TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Code 0 around a Context makes the dispatcher a helper factory.
        CallbackDispatcher factory = new CallbackDispatcher(0, context);

        // Opening for writing runs onCreate, so the notes table exists and is empty.
        SQLiteDatabase db = factory.create(new OpenHelperConfig("notes.db", callback)).getWritableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "notes"));
        // The database file is placed in the app's no-backup files directory.
        assertTrue(new File(context.getNoBackupFilesDir(), "notes.db").isFile());
        db.close();

        // A null or empty name is refused with IllegalArgumentException, so this factory never
        // makes a helper without a named file.
        assertThrows(IllegalArgumentException.class, () -> factory.create(new OpenHelperConfig(null, callback)));
        assertThrows(IllegalArgumentException.class, () -> factory.create(new OpenHelperConfig("", callback)));
    }

    /**
     * Builds a view that accepts image types and records each payload; returning null tells the
     * framework the whole payload was consumed.
     */
    private AppCompatEditText receivingView(List<ContentInfo> received) {
        AppCompatEditText view = new AppCompatEditText(context);
        view.setOnReceiveContentListener(new String[] {"image/*"}, (v, payload) -> {
            received.add(payload);
            return null;
        });
        return view;
    }

    private static SqlEventStore newStore(long[] now) {
        // SQLiteDatabase.create(null) gives an in-memory database, so each test starts empty; the
        // clock lambda reads now[0] on every call.
        return new SqlEventStore(SQLiteDatabase.create(null), () -> now[0], new SqlEventStore.Config(600_000L));
    }

    private static void addEvent(SqlEventStore store, String transport, long timestampMs) {
        // The raw insert fills only the transport and timestamp columns.
        store.getDb().execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)",
                new Object[] {transport, timestampMs});
    }
}
