/*
 * Wraps an ExoPlayer DownloadHelper built from a MediaItem for the given URI,
 * DefaultRenderersFactory renderers and the supplied manifest data source factory. Callers call
 * prepare first and read the manifest only after the callback reports preparation.
 */
package com.telrorix.shield.downloads;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Helper for populating (adaptive) Dash download actions.
 */
class DrmDashDownloadHelper {
    private final DownloadHelper downloadHelper;

    DrmDashDownloadHelper(Context context, Uri uri, DataSource.Factory manifestDataSourceFactory) {
        downloadHelper =
                DownloadHelper.forMediaItem(
                        context, MediaItem.fromUri(uri),
                        new DefaultRenderersFactory(context),
                        manifestDataSourceFactory);
    }

    void prepare(final DownloadHelper.Callback callback) {
        downloadHelper.prepare(callback);
    }

    public DashManifest getManifest() {
        // The cast assumes the media is DASH. For any other manifest type it throws
        // ClassCastException.
        return (DashManifest) downloadHelper.getManifest();
    }
}
