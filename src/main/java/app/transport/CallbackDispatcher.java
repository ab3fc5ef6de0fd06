/*
 * Implements many small callback interfaces in one class, where the `kind` fixed at construction
 * picks the branch each method runs and `payload` holds that branch's target object. Each method
 * casts `payload` to the type its branch needs, so pairing a kind with a payload of another type
 * fails with a ClassCastException when the method runs. The branches cover several areas: subtitle
 * cue collection, event store maintenance done in SQLite transactions, gzipped JSON log uploads
 * over HTTP, player listener notifications, credential result forwarding, IME content commits and
 * database open helper creation.
 */
package app.transport;

import android.content.ClipData;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import analytics.AnalyticsRecorder;
import analytics.AnalyticsState;

import cct.UploadBackend;
import cct.UploadRequest;

import checks.NullChecks;

import com.google.common.collect.ImmutableList;

import contentcompat.PlatformContentInfoBuilder;

import credentialcallbacks.CredentialCallback;
import credentialcallbacks.ResultCallback;

import cues.CueEncoding;

import encoding.EncodeException;

import functions.StoreFunction;

import guard.GuardedSection;

import handlers.CursorHandler;

import holders.MetricsBuilder;
import holders.ObjectHolder;

import inputcontent.ContentInfoImpl;

import io.flutter.embedding.android.KeyChannelResponder;
import io.flutter.embedding.android.KeyboardManager;
import io.flutter.embedding.engine.systemchannels.KeyEventChannel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import json.JsonEncoderConfig;
import json.JsonEncoderContext;

import media.AudioAttrs;
import media.MediaMeta;
import media.MetadataEntries;
import media.PlayerListener;
import media.TrackFormat;
import media.TrackGroupData;

import mediautil.ListenerEvent;
import mediautil.ValueConsumer;

import metrics.ClientMetricsData;
import metrics.DropReason;

import model.OpenHelperCallback;
import model.UploadResponse;

import persistence.SqlEventStore;

import playback.PlaybackSnapshot;

import runtime.TransportTarget;

import scheduling.StartupScheduler;
import scheduling.StoreHolder;

import selection.SelectorParameters;
import selection.TrackCandidate;
import selection.TrackInfoFactory;

import sending.SendFunction;

import sqldb.OpenHelper;
import sqldb.OpenHelperConfig;
import sqldb.OpenHelperFactory;

import sqlhelper.FrameworkOpenHelper;

import subtitle.SubtitleSample;
import subtitle.SubtitleTrackExtractor;
import subtitle.TimedCues;

import tasks.SuccessListener;

import text.CueBundle;

import upload.LogBatch;
import upload.LogBatchResponse;

import util.LogHelper;

import viewcompat.ContentInfoBuilder;
import viewcompat.LegacyContentInfoBuilder;
import viewcompat.ViewContentHelper;

/** Shared callback whose behaviour is selected by {@code kind}. */
public final class CallbackDispatcher
        implements ViewMatcher, OpenHelperFactory, SuccessListener, KeyEventChannel.EventResponseHandler,
                TrackInfoFactory, ValueConsumer, SendFunction, GuardedSection, ListenerEvent {
    /**
     * Selects the branch in `accept`, `execute`, `invoke` and `onSuccess`; each of these methods
     * uses `default` for every kind it does not name.
     */
    public final int kind;
    /**
     * Target of the selected branch, such as a class array, event store, upload backend, listener
     * payload, callback, edit text or context; it is shared for the object's whole life and never
     * reassigned.
     */
    public final Object payload;

    public CallbackDispatcher(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * The recorder argument is not stored; this fixes kind 29, which falls to the `default` branch
     * of `invoke` and stores `format` as the current format of the analytics state passed there.
     */
    public CallbackDispatcher(AnalyticsRecorder recorder, TrackFormat format) {
        this.kind = 29;
        this.payload = format;
    }

    @Override
    public boolean matches(View view) {
        // Payload is an array of classes; a view matches when it is an instance of any of them, so
        // an empty array matches nothing.
        Class[] classes = (Class[]) this.payload;
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void accept(Object obj) {
        TimedCues timedCues = (TimedCues) obj;
        switch (this.kind) {
            // Encodes the cues into a sample, then keeps every sample in the extractor's list but
            // writes out only those that matter for the current seek position.
            case 10:
                SubtitleTrackExtractor extractor = (SubtitleTrackExtractor) this.payload;
                SubtitleSample sample = new SubtitleSample(timedCues.startTimeUs, CueEncoding.encode(timedCues.cues, timedCues.durationUs));
                extractor.samples.add(sample);
                long seekTimeUs = extractor.seekTimeUs;
                // With the sentinel seek time, every sample is written; otherwise a sample whose
                // cues end before the seek time, e.g. ending at 4,000,000 µs with a seek to
                // 5,000,000 µs, is only stored.
                if (seekTimeUs != -9223372036854775807L && timedCues.endTimeUs < seekTimeUs) {
                    return;
                }
                extractor.writeSample(sample);
                return;
            default:
                ((ImmutableList.Builder) this.payload).add(timedCues);
                return;
        }
    }

    @Override
    public Object execute() {
        ClientMetricsData metrics;
        Object obj = this.payload;
        switch (this.kind) {
            case 18:
                SqlEventStore metricsStore = (SqlEventStore) obj;
                // Starts an empty metrics builder that the cursor handler fills from the
                // dropped-event rows, grouped with the help of the map.
                MetricsBuilder builder = new MetricsBuilder();
                builder.window = null;
                builder.logSourceMetrics = new ArrayList();
                builder.globalMetrics = null;
                builder.appNamespace = "";
                HashMap hashMap = new HashMap();
                SQLiteDatabase db = metricsStore.getDb();
                // Reading runs inside a transaction and is marked successful only once the handler
                // returns, so an exception during reading rolls back.
                db.beginTransaction();
                try {
                    metrics =
                            (ClientMetricsData)
                                    SqlEventStore.tryWithCursor(
                                            db.rawQuery(
                                                    "SELECT log_source, reason, events_dropped_count FROM"
                                                            + " log_event_dropped",
                                                    new String[0]),
                                            new CursorHandler(metricsStore, hashMap, builder, 6));
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return metrics;
            case 19:
                SqlEventStore eventStore = (SqlEventStore) obj;
                // Events older than the clean-up age are expired; e.g. with the clock at 1,000,000
                // ms and an age of 600,000 ms the cutoff is 400,000 ms.
                long cutoffMs = eventStore.clock.getTime() - eventStore.config.eventCleanUpAgeMs;
                SQLiteDatabase db2 = eventStore.getDb();
                db2.beginTransaction();
                int deletedRows;
                try {
                    String[] forQuery = {String.valueOf(cutoffMs)};
                    // Counts the expired events per transport before deleting them, so each
                    // transport's loss is recorded as dropped for being too old; counting after
                    // the delete would find no rows.
                    Cursor cursor =
                            db2.rawQuery(
                                    "SELECT COUNT(*), transport_name FROM events WHERE"
                                            + " timestamp_ms < ? GROUP BY transport_name",
                                    forQuery);
                    try {
                        while (cursor.moveToNext()) {
                            eventStore.recordLogEventDropped(
                                    cursor.getInt(0),
                                    DropReason.MESSAGE_TOO_OLD,
                                    cursor.getString(1));
                        }
                    } finally {
                        cursor.close();
                    }
                    // Deletes with the same cutoff argument used for the count, and the shared
                    // transaction keeps the count and the delete consistent; returns the number of
                    // deleted rows.
                    deletedRows = db2.delete("events", "timestamp_ms < ?", forQuery);
                    db2.setTransactionSuccessful();
                } finally {
                    db2.endTransaction();
                }
                return deletedRows;
            case 20:
                SqlEventStore store = (SqlEventStore) ((StoreHolder) obj).store;
                SQLiteDatabase db3 = store.getDb();
                db3.beginTransaction();
                try {
                    // Clears the dropped-event counters and stamps the last metrics upload time
                    // together, so both changes commit or roll back as one.
                    db3.compileStatement("DELETE FROM log_event_dropped").execute();
                    db3.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()).execute();
                    db3.setTransactionSuccessful();
                } finally {
                    db3.endTransaction();
                }
                return null;
            default:
                StartupScheduler startupScheduler = (StartupScheduler) obj;
                // Runs a store function inside a transaction to obtain transport targets, then
                // schedules each one with an attempt value of 1 and a false flag.
                for (TransportTarget target : (Iterable<TransportTarget>) ((SqlEventStore) startupScheduler.store).inTransaction(new StoreFunction(13))) {
                    startupScheduler.scheduler.schedule(target, 1, false);
                }
                return null;
        }
    }

    @Override
    public ImmutableList createTrackInfos(int rendererIndex, TrackGroupData trackGroup, int[] formatSupport) {
        ImmutableList.Builder builder = ImmutableList.builder();
        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
            SelectorParameters parameters = (SelectorParameters) this.payload;
            int support = formatSupport[trackIndex];
            builder.add(new TrackCandidate(rendererIndex, trackGroup, trackIndex, parameters, support));
        }
        return builder.build();
    }

    /**
     * Posts one gzipped JSON log batch and turns the outcome into a response of status code,
     * optional redirect URL and the server's requested wait before the next request.
     */
    public UploadResponse uploadEvents(Object obj) throws IOException {
        UploadRequest request = (UploadRequest) obj;
        UploadBackend backend = (UploadBackend) this.payload;
        URL url = request.url;
        String tag = LogHelper.tag("CctTransportBackend");
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url));
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) request.url.openConnection();
        // Connecting may take up to 30 seconds, while the read timeout comes from the backend.
        httpURLConnection.setConnectTimeout(30000);
        httpURLConnection.setReadTimeout(backend.readTimeoutMs);
        httpURLConnection.setDoOutput(true);
        // Redirects are not followed here; 301, 302 and 307 are returned with their Location so
        // the caller decides whether to retry elsewhere.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestMethod("POST");
        httpURLConnection.setRequestProperty("User-Agent", "datatransport/3.1.8 android/");
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip");
        httpURLConnection.setRequestProperty("Content-Type", "application/json");
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        String apiKey = request.apiKey;
        // The API key header is sent only when the request carries a key.
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey);
        }
        try {
            OutputStream outputStream = httpURLConnection.getOutputStream();
            try {
                // Encodes the batch as JSON through a gzip stream; the nested handlers close the
                // gzip and output streams in reverse order, and a failure while closing is
                // attached to the first exception as suppressed rather than replacing it.
                GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(outputStream);
                try {
                    ObjectHolder encoderHolder = backend.encoderHolder;
                    LogBatch batch = request.body;
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(gZIPOutputStream));
                    JsonEncoderConfig config = (JsonEncoderConfig) encoderHolder.value;
                    JsonEncoderContext context = new JsonEncoderContext(bufferedWriter, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues);
                    context.add(batch);
                    context.close();
                    // Flushes the buffered writer so all JSON reaches the gzip stream before it is
                    // closed and writes its trailer.
                    context.writer.flush();
                } catch (Throwable th5) {
                    try {
                        gZIPOutputStream.close();
                    } catch (Throwable th6) {
                        th5.addSuppressed(th6);
                    }
                    throw th5;
                }
                gZIPOutputStream.close();
            } catch (Throwable th7) {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable th8) {
                        th7.addSuppressed(th8);
                    }
                }
                throw th7;
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (ConnectException | UnknownHostException e) {
            LogHelper.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
            return new UploadResponse(500, null, 0L);
        } catch (IOException | EncodeException e2) {
            LogHelper.error("CctTransportBackend", "Couldn't encode request, returning with 400", e2);
            return new UploadResponse(400, null, 0L);
        }
        // Reading the status code can still throw an IOException, which propagates to the caller.
        int responseCode = httpURLConnection.getResponseCode();
        String statusTag = LogHelper.tag("CctTransportBackend");
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode));
        }
        LogHelper.debug("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"));
        LogHelper.debug("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"));
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            return new UploadResponse(responseCode, new URL(httpURLConnection.getHeaderField("Location")), 0L);
        }
        // Any other non-200 status is reported with no redirect and a zero wait.
        if (responseCode != 200) {
            return new UploadResponse(responseCode, null, 0L);
        }
        InputStream inputStream = httpURLConnection.getInputStream();
        UploadResponse response;
        try {
            // The body is gunzipped only when the server labels it gzip; otherwise it is parsed as
            // sent.
            InputStream gZIPInputStream = "gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream) : inputStream;
            try {
                // Only the wait time is taken from the parsed body; a parse failure closes both
                // streams and is rethrown.
                response = new UploadResponse(responseCode, null, LogBatchResponse.parse(new BufferedReader(new InputStreamReader(gZIPInputStream))).nextRequestWaitMillis);
            } catch (Throwable th) {
                if (gZIPInputStream != null) {
                    try {
                        gZIPInputStream.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            if (gZIPInputStream != null) {
                gZIPInputStream.close();
            }
        } catch (Throwable th3) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable th4) {
                    th3.addSuppressed(th4);
                }
            }
            throw th3;
        }
        if (inputStream != null) {
            inputStream.close();
        }
        return response;
    }

    @Override
    public void invoke(Object obj) {
        switch (this.kind) {
            case 22:
                ((PlayerListener) obj).onMediaMetadataChanged((MediaMeta) this.payload);
                return;
            case 23:
                ((PlayerListener) obj).onAudioAttributesChanged((AudioAttrs) this.payload);
                return;
            case 24:
                ((PlayerListener) obj).onCues((CueBundle) this.payload);
                return;
            case 25:
                ((PlayerListener) obj).onMediaMetadataChanged(((PlaybackSnapshot) this.payload).player.mediaMetadata);
                return;
            case 26:
                ((PlayerListener) obj).onMetadata((MetadataEntries) this.payload);
                return;
            case 27:
                ((PlayerListener) obj).onCues((ImmutableList) this.payload);
                return;
            default:
                ((AnalyticsState) obj).currentFormat = (TrackFormat) this.payload;
                return;
        }
    }

    @Override
    public void onFrameworkResponse(boolean handled) {
        KeyChannelResponder.a((KeyboardManager.Responder.OnKeyEventHandledCallback) this.payload, handled);
    }

    @Override
    public void onSuccess(Object obj) {
        Object obj2 = this.payload;
        switch (this.kind) {
            case 13:
                // Kind 13 hands the stored credential callback and the result to a static helper
                // of the credential provider; every other kind invokes the stored result callback
                // with the result.
                CredentialProviderPlayServicesImpl.$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8((CredentialCallback) obj2, obj);
                return;
            case 14:
                ((ResultCallback) obj2).invoke(obj);
                return;
            case 15:
                ((ResultCallback) obj2).invoke(obj);
                return;
            case 16:
                ((ResultCallback) obj2).invoke(obj);
                return;
            default:
                ((ResultCallback) obj2).invoke(obj);
                return;
        }
    }

    /**
     * Commits IME content to the edit text held as payload; returns false only when the permission
     * request fails, otherwise whether the edit text left no content unconsumed.
     */
    public boolean commitContent(ObjectHolder contentInfo, int flags, Bundle bundle) {
        int sdkInt = Build.VERSION.SDK_INT;
        // On API 25 and later, with flag bit 1 set, permission to read the content is requested
        // first and the unwrapped content info is passed along in the extras.
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags & 1) != 0) {
            try {
                ((ContentInfoImpl) contentInfo.value).requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((ContentInfoImpl) contentInfo.value).unwrap();
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                // Copies a caller's bundle before adding the key, so the caller's own bundle stays
                // unchanged.
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ContentInfoImpl impl = (ContentInfoImpl) contentInfo.value;
        // The clip holds a single item built from the content URI, labelled with the content's
        // description.
        ClipData clipData = new ClipData(impl.getDescription(), new ClipData.Item(impl.getContentUri()));
        ContentInfoBuilder builder;
        // API 31 and later use the platform builder, earlier versions the legacy one; both get the
        // same clip and source value 2.
        if (sdkInt >= Build.VERSION_CODES.S) {
            builder = new PlatformContentInfoBuilder(clipData, 2);
        } else {
            LegacyContentInfoBuilder legacyBuilder = new LegacyContentInfoBuilder();
            legacyBuilder.clip = clipData;
            legacyBuilder.source = 2;
            builder = legacyBuilder;
        }
        builder.setLinkUri(impl.getLinkUri());
        builder.setExtras(bundle);
        // True only when the receive call returns null, meaning no part of the content was left
        // over.
        return ViewContentHelper.performReceiveContent((AppCompatEditText) this.payload, builder.build()) == null;
    }

    @Override
    public OpenHelper create(OpenHelperConfig config) {
        // Payload is the context; the config must carry a callback and a non-empty database name,
        // otherwise creation fails before any helper is built.
        Context context = (Context) this.payload;
        OpenHelperCallback callback = config.callback;
        NullChecks.checkNotNull(callback, "callback");
        String name = config.name;
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new FrameworkOpenHelper(context, name, callback, true, true);
    }
}
