/*
 * Adds to ExoPlayer's EventLogger, tagged "DorisEventLogger", a debug line for each loaded source,
 * built from the source's id, URL, content type and offline flag.
 */
package com.alletec.doris.util;

import com.alletec.doris.entity.Source;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Log;

/**
 * ExoPlayer's event log, which also logs each source the player loads.
 */
public class DorisEventLogger extends EventLogger {

    private static final String TAG = "DorisEventLogger";

    public DorisEventLogger() {
        super(TAG);
    }

    /**
     * A null source throws, as its getters are called without a check.
     */
    public void onLoadSource(Source source) {
        Log.d(TAG, "load source [id=" + source.getId() + ", url=" + source.getUrl()
                + ", contentType=" + source.getContentType() + ", offline=" + source.shouldPlayOffline() + "]");
    }
}
