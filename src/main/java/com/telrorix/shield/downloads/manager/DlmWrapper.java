/*
 * Lazily builds and shares what offline playback with ExoPlayer needs: one database provider, one
 * download cache on disk and one DownloadManager that writes into that cache. The database
 * provider is created once and given to both the cache and the DownloadManager, so both keep their
 * indexes in the same database. Data sources built here read the download cache first and fall
 * back to local URIs or the network, sending the stored user agent on HTTP requests.
 */
package com.telrorix.shield.downloads.manager;

import android.content.Context;

import com.telrorix.shield.downloads.R;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class DlmWrapper {

    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    private static DlmWrapper INSTANCE;

    private final Context context;
    private String userAgent;
    private File downloadDirectory;
    private Cache downloadCache;

    private DownloadManager downloadManager;
    private DatabaseProvider databaseProvider;


    /**
     * The first caller's context builds the instance; later calls return it and ignore their
     * argument.
     */
    public static DlmWrapper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new DlmWrapper(context);
        }
        return INSTANCE;
    }

    public DlmWrapper(Context context) {
        this.context = context.getApplicationContext();
        // The user agent is built once from the app name resource and reused by every HTTP factory
        // made later.
        userAgent = Util.getUserAgent(this.context, context.getResources().getString(R.string.app_name));
    }

    public DataSource.Factory buildDataSourceFactory(TransferListener listener) {
        // DefaultDataSourceFactory serves file, asset and content URIs itself and hands http(s)
        // URIs to the HTTP factory; the listener is given to both.
        DefaultDataSourceFactory upstreamFactory =
                new DefaultDataSourceFactory(
                        context, listener, buildHttpDataSourceFactory(listener));
        return buildReadOnlyCacheDataSourceFactory(upstreamFactory, getDownloadCache());
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener listener) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setTransferListener(listener);
    }

    public DownloadManager getDownloadManager() {
        initDownloadManager();
        return downloadManager;
    }

    private synchronized void initDownloadManager() {
        if (downloadManager == null) {
            // Runnable::run as the executor runs download work directly on the thread that submits
            // it rather than on a pool; this HTTP factory has no transfer listener.
            downloadManager = new DownloadManager(context, getDatabaseProvider(), getDownloadCache(),
                    buildHttpDataSourceFactory(null), Runnable::run);
        }
    }

    private synchronized DatabaseProvider getDatabaseProvider() {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private synchronized Cache getDownloadCache() {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(), DOWNLOAD_CONTENT_DIRECTORY);
            // NoOpCacheEvictor never deletes entries, so downloaded media stays until removed
            // explicitly. SimpleCache locks its folder, so this lazy field must stay the only
            // instance for that path.
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider());
        }
        return downloadCache;
    }

    private File getDownloadDirectory() {
        if (downloadDirectory == null) {
            // App-specific external storage is preferred; getExternalFilesDir returns null when it
            // is unavailable, and internal storage is used instead.
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    private static CacheDataSource.Factory buildReadOnlyCacheDataSourceFactory(
            DataSource.Factory upstreamFactory, Cache cache)
    {
        // FLAG_IGNORE_CACHE_ON_ERROR makes a cache error bypass the cache and read from upstream
        // instead of failing playback.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(upstreamFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }
}
