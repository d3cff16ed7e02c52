/*
 * Does all playlist work on its own HandlerThread. start posts loadPlaylist, which loads the first
 * URI and follows a multivariant playlist to its first media playlist. On the first pass it
 * creates a VttThumbnailLoader on the same looper; later passes refresh that loader instead.
 * getImage can be called from any thread and returns null until the loader exists. close drops
 * pending refreshes, then posts the loader release and the thread quit, so they run after any load
 * already in progress.
 */
package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.List;

/**
 * Loads a thumbnail playlist (an HLS playlist whose segments are thumbnail VTT files) on its own
 * thread and hands it to a {@link VttThumbnailLoader}, which serves the images. A live playlist is
 * loaded again every target duration.
 */
public class VttThumbnailExtractor implements PreviewProvider {

    private static final String TAG = VttThumbnailExtractor.class.getSimpleName();

    private final DataSource.Factory dataSourceFactory;
    private final HandlerThread thread;
    private final Handler handler;
    /**
     * Volatile because it is written on the handler thread but read by getImage on the caller's
     * thread.
     */
    private volatile VttThumbnailLoader thumbnailLoader;
    /**
     * Replaced by the media playlist URL once a multivariant playlist is followed, so live
     * refreshes load the media playlist directly.
     */
    private Uri playlistUri;

    public VttThumbnailExtractor(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        thread = new HandlerThread("VttThumbnailExtractor");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Starts with the first of the thumbnail playlists.
     */
    public void start(List<Uri> playlistUris) {
        // With an empty list nothing is posted, and getImage keeps returning null.
        if (playlistUris.isEmpty()) {
            return;
        }
        playlistUri = playlistUris.get(0);
        handler.post(this::loadPlaylist);
    }

    private void loadPlaylist() {
        try {
            HlsPlaylist playlist = load(playlistUri);
            if (playlist instanceof HlsMultivariantPlaylist) {
                // Only the first variant is used.
                playlistUri = ((HlsMultivariantPlaylist) playlist).mediaPlaylistUrls.get(0);
                playlist = load(playlistUri);
            }
            // Any other playlist type makes this cast throw, and the catch below logs it.
            HlsMediaPlaylist mediaPlaylist = (HlsMediaPlaylist) playlist;
            if (thumbnailLoader == null) {
                thumbnailLoader = new VttThumbnailLoader(mediaPlaylist, thread.getLooper(), dataSourceFactory,
                        new DefaultLoadErrorHandlingPolicy());
            } else {
                thumbnailLoader.onPlaylistRefreshed(mediaPlaylist);
            }
            if (!mediaPlaylist.hasEndTag) {
                // For example, a target duration of 6,000,000 us reloads after 6000 ms; the
                // reloads stop once the end tag appears or a load fails.
                handler.postDelayed(this::loadPlaylist, Util.usToMs(mediaPlaylist.targetDurationUs));
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Thumbnail playlist load error, " + playlistUri, e);
        }
    }

    private HlsPlaylist load(Uri uri) throws IOException {
        return ParsingLoadable.load(dataSourceFactory.createDataSource(), new HlsPlaylistParser(), uri, C.DATA_TYPE_MANIFEST);
    }

    @Override
    public Bitmap getImage(long positionMs) {
        VttThumbnailLoader loader = thumbnailLoader;
        return loader == null ? null : loader.getImage(positionMs);
    }

    @Override
    public void close() {
        // Removing pending refreshes first means no new playlist load is queued ahead of the
        // release.
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> {
            if (thumbnailLoader != null) {
                thumbnailLoader.release();
            }
            thread.quitSafely();
        });
    }
}
