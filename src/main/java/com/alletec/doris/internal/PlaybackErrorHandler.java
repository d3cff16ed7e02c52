/*
 * Reacts to player, load and DRM errors. Widevine is switched to L3 on security-level errors, and
 * player errors other than behind-live-window ones go to MuxStats when it is attached. The player
 * is stopped when manifest loads return HTTP 404 too often. Those 404s are counted per key in
 * SlidingCounter objects, which are created on first use with a limit from ExoDorisConfig; a
 * successful manifest load resets the counter for its key. contentType, set through
 * setContentType, picks both the counter key and the limit.
 */
package com.alletec.doris.internal;

import androidx.annotation.NonNull;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisConfig;
import com.alletec.doris.analytics.MuxStats;
import com.alletec.doris.util.DorisExceptionUtil;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.endeavor.ExoConfig;
import com.google.android.exoplayer2.endeavor.SlidingCounter;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PlaybackErrorHandler {

    private static final String KEY_TYPE_DASH = "DASH";
    private static final String KEY_TYPE_DEFAULT = "DEFAULT";

    private final ExoDoris dorisPlayer;
    /**
     * Maps a key from getTrackId to its 404 counter.
     */
    private final Map<String, SlidingCounter> manifest404Counters;
    private int contentType;
    /**
     * Null while no MuxStats is attached, and then errors are not reported.
     */
    private MuxStats muxStats;

    public PlaybackErrorHandler(@NonNull ExoDoris dorisPlayer) {
        this.dorisPlayer = dorisPlayer;
        this.manifest404Counters = new HashMap<>();
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public void setMuxStats(@NonNull MuxStats muxStats) {
        this.muxStats = muxStats;
    }

    public void removeMuxStats() {
        this.muxStats = null;
    }

    public void onPlayerError(@NonNull PlaybackException error) {
        // The Widevine check runs whether or not MuxStats is attached.
        mayForceWidevineL3Workaround(error);

        if (muxStats != null) {
            if (DorisExceptionUtil.isBehindLiveWindow(error)) {
                // ignore this on MUX
            } else {
                muxStats.handleError(error);
            }
        }
    }

    public void onLoadCompleted(@NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData) {
        // Only manifest loads take part in 404 counting.
        if (mediaLoadData == null || mediaLoadData.dataType != C.DATA_TYPE_MANIFEST) {
            return;
        }

        // reset manifest 404 error counter of this track
        final String key = getTrackId(loadEventInfo);
        SlidingCounter counter = manifest404Counters.get(key);
        if (counter != null) {
            // A successful load resets only its own key's counter, so the limit only counts 404s
            // since the last success; keys without a counter are left alone.
            counter.reset();
        }
    }

    public void onLoadError(@NonNull LoadEventInfo loadEventInfo, @NonNull MediaLoadData mediaLoadData, @NonNull IOException exception) {
        if (mediaLoadData == null || mediaLoadData.dataType != C.DATA_TYPE_MANIFEST) {
            return;
        }

        // Only HTTP errors with a response code are considered, and of those only 404.
        if (!(exception instanceof HttpDataSource.InvalidResponseCodeException)) {
            return;
        }

        HttpDataSource.InvalidResponseCodeException error = (HttpDataSource.InvalidResponseCodeException) exception;
        final int responseCode = error.responseCode;
        if (responseCode != 404) {
            return;
        }

        // detect that manifest returned 404 error many times in a short period of time
        final String key = getTrackId(loadEventInfo);
        SlidingCounter counter = manifest404Counters.get(key);
        // The limit is fixed when a counter is first created, so a later setContentType call does
        // not change it for existing keys.
        if (counter == null) {
            int accumulateLimit;
            if (contentType == C.TYPE_HLS) {
                accumulateLimit = ExoDorisConfig.getInstance().getMaxHlsManifest404Count();
            } else {
                // Every type other than HLS uses the DASH limit.
                accumulateLimit = ExoDorisConfig.getInstance().getMaxDashManifest404Count();
            }
            counter = new SlidingCounter(accumulateLimit);
            manifest404Counters.put(key, counter);
        }
        // When add reports the limit reached for this timestamp, playback is stopped.
        if (counter.add(System.currentTimeMillis())) {
            Log.w("====DEBUG====", "Playback stopped, manifest response 404 many times in a short period.");
            dorisPlayer.stop();

            // reset all of them
            for (SlidingCounter sliding : manifest404Counters.values()) {
                sliding.reset();
            }
        }
    }

    public void onDrmSessionManagerError(@NonNull Exception exception) {
        // Only PlaybackException instances can trigger the L3 switch here.
        if (exception instanceof PlaybackException) {
            mayForceWidevineL3Workaround((PlaybackException) exception);
        }
    }

    private void mayForceWidevineL3Workaround(@NonNull final PlaybackException error) {
        if (DorisExceptionUtil.isSecurityLevelException(error)) {
            // set widevine security level to L3
            ExoConfig.getInstance().setWidevineSecurityLevel("L3");
            Log.w("====DEBUG====", "Set Widevine security level L3, " + error.getErrorCodeName());
        }
    }

    private String getTrackId(LoadEventInfo loadEventInfo) {
        if (contentType == C.TYPE_HLS) {
            // For HLS the key is the URI authority plus path, so "media" and "/v/main.m3u8" give
            // "media/v/main.m3u8" and each playlist has its own counter; a load without a dataSpec
            // uses DEFAULT.
            return loadEventInfo.dataSpec == null
                    ? KEY_TYPE_DEFAULT
                    : loadEventInfo.dataSpec.uri.getAuthority() + loadEventInfo.dataSpec.uri.getPath();
        }
        if (contentType == C.TYPE_DASH) {
            // all DASH manifest loads share one counter
            return KEY_TYPE_DASH;
        }
        return KEY_TYPE_DEFAULT;
    }

}
