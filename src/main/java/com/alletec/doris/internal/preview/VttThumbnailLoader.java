/*
 * Supplies seek-preview bitmaps from an HLS playlist whose segments are WebVTT files mapping time
 * ranges to regions of sprite images. getImage only reads the playlist and cache: it walks the
 * segments to the one covering the position and returns a cropped bitmap if one is cached,
 * otherwise it posts a request message and returns null, so a later call can succeed. The current
 * playlist, the two load queues and the loaders are changed in handleMessage on the looper given
 * to the constructor. One loader downloads VTT files and two share the image queue. Each
 * completion posts a message that starts the next queued load and then either decodes the VTT into
 * cached cues or crops the sprite into every cue that uses it.
 */
package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.collection.LruCache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceUtil;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.UriUtil;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class VttThumbnailLoader extends Handler {

    protected static final String TAG = VttThumbnailLoader.class.getSimpleName();
    protected static final boolean DEBUG_DETAIL = false;

    /**
     * 30 s in microseconds; on a refresh, a queued VTT load whose segment started more than this
     * before the new playlist's start is dropped.
     */
    private static final long DELAY_REMOVE_FROM_CACHE_TIME_US = 30 * 1000 * 1000;

    private static final int MSG_PLAYLIST_REFRESHED = 1;
    private static final int MSG_VTT_REQUEST = 2;
    private static final int MSG_VTT_LOADED = 3;
    private static final int MSG_IMG_REQUEST = 4;
    private static final int MSG_IMG_LOADED = 5;

    private static final int INITIAL_IMG_READ_SIZE = 4096;

    private static final int MAX_CACHE_THUMBNAIL_MINUTE = 128;

    /**
     * Number of image loaders sharing imageLoadQueue, so at most this many image downloads run at
     * once.
     */
    private static final int MAX_IMG_LOADER_COUNT = 2;

    private final DataSource.Factory dataSourceFactory;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;

    /**
     * FIFO queues of pending loads; request messages add through enqueueInternal, which keeps one
     * entry per path, while playlist refreshes append directly.
     */
    private final Queue<LoadInfo> vttLoadQueue;
    private final Queue<LoadInfo> imageLoadQueue;
    private final DataLoader vttLoader;
    private final DataLoader[] imageLoaders;

    /**
     * Maps a VTT segment URL, as written in the playlist, to its decoded cues and cropped bitmaps.
     */
    private final ThumbnailCache thumbnailCache;
    private final LoadTimeStats imageLoadStats;

    /**
     * Latest playlist applied by handleMessage; null until the first one arrives, and getImage
     * returns null meanwhile.
     */
    private HlsMediaPlaylist mediaPlaylist;

    public VttThumbnailLoader(HlsMediaPlaylist mediaPlaylist, Looper thumbnailLooper,
                              DataSource.Factory dataSourceFactory, LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        super(thumbnailLooper);
        this.dataSourceFactory = dataSourceFactory;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;

        int segmentSize = mediaPlaylist.segments.size();

        vttLoadQueue = new LinkedList<>();
        imageLoadQueue = new LinkedList<>();
        vttLoader = new VttLoader(0, vttLoadQueue);
        imageLoaders = new DataLoader[MAX_IMG_LOADER_COUNT];
        for (int i = 0; i < imageLoaders.length; i++) {
            imageLoaders[i] = new ImageLoader(i + 1, imageLoadQueue);
        }

        // LruCache counts entries by default, so this holds the segment count plus 3, capped at
        // 128; with 10 segments it keeps 13 VTT entries.
        thumbnailCache = new ThumbnailCache(Math.min(segmentSize + 3, MAX_CACHE_THUMBNAIL_MINUTE));
        imageLoadStats = null;

        // Queues every segment of the first playlist for VTT loading, if it has any.
        onPlaylistRefreshed(mediaPlaylist);
    }

    public void release() {
        vttLoader.release();
        vttLoadQueue.clear();
        for (DataLoader loader : imageLoaders) {
            loader.release();
        }
        imageLoadQueue.clear();
        thumbnailCache.evictAll();
    }


    /**
     * Posts the playlist only when it is newer than the one last applied and has segments;
     * isNewerThan accepts any playlist when the current one is null, which lets the constructor's
     * first call through.
     */
    public void onPlaylistRefreshed(HlsMediaPlaylist newPlaylist) {
        Assertions.checkNotNull(newPlaylist);
        if (newPlaylist.isNewerThan(mediaPlaylist) && newPlaylist.segments.size() > 0) {
            obtainMessage(MSG_PLAYLIST_REFRESHED, newPlaylist).sendToTarget();
        }
    }

    /**
     * Returns the thumbnail for a playback position, or null while it is still unknown. The field
     * is read once into a local so a refresh applied meanwhile cannot switch playlists mid-walk. A
     * null result may post a request, so callers get the bitmap by asking again later.
     */
    public Bitmap getImage(long positionMs) {
        HlsMediaPlaylist mediaPlaylist = this.mediaPlaylist;
        if (mediaPlaylist == null) {
            return null;
        }
        long positionUs = Util.msToUs(positionMs);
        long thumbStartTimeUs = mediaPlaylist.startTimeUs;
        // Accumulates segment end times; e.g. start 0 and 10 s segments put 25 s in the third
        // segment, whose end is 30 s and whose start is 20 s.
        for (HlsMediaPlaylist.Segment segment : mediaPlaylist.segments) {
            thumbStartTimeUs += segment.durationUs;
            if (positionUs < thumbStartTimeUs) {
                String vttPath = segment.url;
                ThumbnailInfo thumbnailInfo = thumbnailCache.get(vttPath);
                // No cues yet, so the VTT is requested; handleMessage drops a request whose path
                // is already downloading or queued with the same URL.
                if (thumbnailInfo == null) {
                    Uri vttUri = UriUtil.resolveToUri(mediaPlaylist.baseUri, vttPath);
                    String vttUrl = vttUri.toString();
                    obtainMessage(MSG_VTT_REQUEST,
                            new VttInfo(thumbStartTimeUs, segment.durationUs, vttPath, vttUrl))
                            .sendToTarget();
                    return null;
                } else {
                    // Cue times are relative to the segment, so the segment start (end minus
                    // duration) is subtracted; in the example above this gives 5 s.
                    VttThumbnailCueInfo vttThumbnailCueInfo = getThumbnail(
                            positionUs - (thumbStartTimeUs - segment.durationUs),
                            thumbnailInfo);
                    // Null only when the VTT decoded to no cues; that empty entry stays cached, so
                    // no new request is made until it is evicted.
                    if (vttThumbnailCueInfo == null) {
                        return null;
                    } else if (vttThumbnailCueInfo.bitmap != null) {
                        return vttThumbnailCueInfo.bitmap;
                    }
                    // The cue's image is not cropped yet, so its path is resolved against the
                    // VTT's URL and the image is requested.
                    String imagePath = vttThumbnailCueInfo.path;
                    Uri vttUri = UriUtil.resolveToUri(mediaPlaylist.baseUri, vttPath);
                    String imageUrl = VttThumbnailUtil.buildImageUrl(vttUri.toString(), imagePath);
                    obtainMessage(MSG_IMG_REQUEST, new ImageInfo(vttPath, imagePath, imageUrl))
                            .sendToTarget();
                    return null;
                }
            }
        }

        return null;
    }


    @Override
    public void handleMessage(Message msg) {
        try {
            // Each loaded message starts the next queued download before processing the data, so
            // decoding on this thread overlaps the next transfer.
            switch (msg.what) {
                case MSG_PLAYLIST_REFRESHED: {
                    playlistRefreshedInternal((HlsMediaPlaylist) msg.obj);
                    continueLoadVttInternal();
                    break;
                }
                case MSG_VTT_REQUEST: {
                    LoadInfo vttLoadInfo = (LoadInfo) msg.obj;
                    // A retry posted by onLoadError gets queued here because loading is cleared
                    // before it is posted.
                    if (!isVttLoading(vttLoadInfo.getPath())) {
                        enqueueInternal(vttLoadInfo, vttLoadQueue);
                    }
                    continueLoadVttInternal();
                    break;
                }
                case MSG_VTT_LOADED: {
                    continueLoadVttInternal();
                    updateVttInternal((DataLoadable) msg.obj);
                    break;
                }
                case MSG_IMG_REQUEST: {
                    LoadInfo imageLoadInfo = (LoadInfo) msg.obj;
                    if (!isImageLoading(imageLoadInfo.getPath())) {
                        enqueueInternal(imageLoadInfo, imageLoadQueue);
                    }
                    continueLoadImageInternal();
                    break;
                }
                case MSG_IMG_LOADED: {
                    continueLoadImageInternal();
                    updateImageInternal((DataLoadable) msg.obj);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Handle message error.", e);
        }
    }

    /**
     * Installs the new playlist, trims at most one stale queued VTT load and queues the segments
     * the previous playlist lacked.
     */
    private void playlistRefreshedInternal(HlsMediaPlaylist newPlaylist) {
        HlsMediaPlaylist oldPlaylist = mediaPlaylist;
        if (newPlaylist == oldPlaylist) {
            return;
        }

        mediaPlaylist = newPlaylist;

        long thumbStartTimeUs = newPlaylist.startTimeUs;

        // Only the queue head is checked; e.g. with a new start of 100 s, a head starting at 60 s
        // is older than 70 s, so it is dropped together with any cache entry for its path.
        VttInfo topLoadInfo = (VttInfo) vttLoadQueue.peek();
        if (topLoadInfo != null && topLoadInfo.startTimeUs < (thumbStartTimeUs - DELAY_REMOVE_FROM_CACHE_TIME_US)) {
            vttLoadQueue.poll();
            thumbnailCache.remove(topLoadInfo.vttPath);
        }

        int size = newPlaylist.segments.size();
        // Index of the first segment not contained in the previous playlist.
        int firstNewIndex = 0;
        if (oldPlaylist != null) {
            // Segment i of the new playlist has sequence number newPlaylist.mediaSequence + i.
            // E.g. old sequences 10-14 and new ones starting at 12 give 5 + 10 - 12 = 3, so
            // indices 3 onward are queued. A negative value queues every segment and one at or
            // beyond size queues none.
            long delta = oldPlaylist.segments.size() + oldPlaylist.mediaSequence - newPlaylist.mediaSequence;
            firstNewIndex = (int) delta;
        }
        for (int i = 0; i < size; i++) {
            HlsMediaPlaylist.Segment segment = newPlaylist.segments.get(i);
            thumbStartTimeUs += segment.durationUs;

            if (i >= firstNewIndex) {
                String vttPath = segment.url;
                // baseUri comes from the new playlist, since mediaPlaylist was already replaced
                // above.
                Uri vttUri = UriUtil.resolveToUri(mediaPlaylist.baseUri, vttPath);
                String vttUrl = vttUri.toString();
                vttLoadQueue.offer(new VttInfo(thumbStartTimeUs, segment.durationUs, vttPath, vttUrl));
            }
        }

        if (imageLoadStats != null) {
            Log.d(TAG, "STATS load time, " + imageLoadStats.stats());
        }
    }


    private boolean isVttLoading(String vttPath) {
        return vttLoader.isLoading(vttPath);
    }

    private boolean isImageLoading(String imagePath) {
        boolean isLoading = false;
        for (DataLoader loader : imageLoaders) {
            isLoading |= loader.isLoading(imagePath);
        }
        return isLoading;
    }

    /**
     * Keeps one queued entry per path: the same path and URL is ignored, leaving the older entry's
     * place and error count; the same path with another URL removes the old entry and appends the
     * new one at the tail.
     */
    private void enqueueInternal(LoadInfo loadInfo, Queue<LoadInfo> loadQueue) {
        Iterator<LoadInfo> iterator = loadQueue.iterator();
        while (iterator.hasNext()) {
            LoadInfo queueLoadInfo = iterator.next();
            if (queueLoadInfo.getPath().equals(loadInfo.getPath())) {
                if (queueLoadInfo.getLoadUrl().equals(loadInfo.getLoadUrl())) {
                    return;
                } else {
                    iterator.remove();
                    break;
                }
            }
        }
        loadQueue.offer(loadInfo);
    }

    /**
     * Decodes the downloaded VTT and caches its cues under the segment path; a decode failure
     * caches an empty list, which stops further requests for that segment while the entry stays in
     * the cache.
     */
    private void updateVttInternal(DataLoadable loadable) {
        VttInfo loadInfo = (VttInfo) loadable.loadInfo;
        byte[] vttData = Assertions.checkNotNull(loadable.loadData);
        VttThumbnailDecoder decoder = new VttThumbnailDecoder();
        List<VttThumbnailCueInfo> vttCues = Collections.emptyList();
        try {
            vttCues = decoder.decode(vttData);
        } catch (Exception e) {
            Log.e(TAG, "VTT decode error.", e);
        }
        thumbnailCache.put(loadInfo.getPath(), new ThumbnailInfo(vttCues));

        if (imageLoadStats != null) {
            getImage(loadInfo.startTimeUs);
        }
    }

    /**
     * Crops a downloaded sprite into the cues of its VTT; if that VTT entry has left the cache
     * meanwhile, the image is discarded and a later getImage starts again with the VTT.
     */
    private void updateImageInternal(DataLoadable loadable) {
        ImageInfo loadInfo = (ImageInfo) loadable.loadInfo;
        byte[] bytes = Assertions.checkNotNull(loadable.loadData);

        ThumbnailInfo thumbnailInfo = thumbnailCache.get(loadInfo.vttPath);
        if (thumbnailInfo == null) {
            return;
        }

        try {
            // BitmapFactory returns null for undecodable bytes, which onImageLoaded ignores.
            Bitmap sourceBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            thumbnailInfo.onImageLoaded(loadInfo.imagePath, sourceBitmap);
        } catch (Exception e) {
            Log.e(TAG, "Create source bitmap error.", e);
        }
    }

    private void continueLoadVttInternal() {
        vttLoader.continueLoad();
    }

    private void continueLoadImageInternal() {
        for (DataLoader loader : imageLoaders) {
            loader.continueLoad();
        }
    }

    /**
     * Picks the first cue, in list order, whose end is after the segment-relative position; a
     * position past every cue gets the last cue, and an empty list gives null. E.g. cues ending at
     * 5 s and 10 s map 12 s to the second cue.
     */
    private VttThumbnailCueInfo getThumbnail(long positionUs, ThumbnailInfo thumbnailInfo) {
        for (VttThumbnailCueInfo info : thumbnailInfo.vttCues) {
            if (positionUs < info.endTimeUs) {
                return info;
            }
        }
        int size = thumbnailInfo.vttCues.size();
        return size < 1 ? null : thumbnailInfo.vttCues.get(size - 1);
    }


    /**
     * Runs one download at a time from a shared queue through its own DataSource and Loader.
     * Loader callbacks arrive on the looper that called startLoading, which is this handler's
     * looper because continueLoad runs from handleMessage or a post.
     */
    private abstract class DataLoader implements Loader.Callback<DataLoadable> {
        final String name;
        final Queue<LoadInfo> loadQueue;
        final DataSource dataSource;
        final Loader loader;
        /**
         * The load in progress, or null when idle; isLoading compares against its path.
         */
        LoadInfo loading;

        public DataLoader(int id, String name, Queue<LoadInfo> loadQueue) {
            // The id is appended when positive, giving names like IMG1 and IMG2 for log lines and
            // the Loader name.
            this.name = id > 0 ? name + id : name;
            this.loadQueue = loadQueue;
            dataSource = dataSourceFactory.createDataSource();
            loader = new Loader("Thumbnail" + this.name + "Loader");
        }

        @Override
        public final void onLoadCompleted(DataLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
            loading = null;
            // Hands the loadable with its bytes to handleMessage as a loaded message; loading is
            // cleared first so the next continueLoad can start.
            obtainMessage(getMessageType(true), loadable).sendToTarget();
            if (Log.getLogLevel() == Log.LOG_LEVEL_ALL) {
                Log.d(TAG, String.format("%s loadCompleted [%.3f kb, %.3f s, queue %d], url %s",
                        name,
                        loadable.loadData.length / 1000f, loadDurationMs / 1000f, loadQueue.size(),
                        loadable.loadInfo.getLoadUrl()));
            }

            if (imageLoadStats != null && name.startsWith("IMG")) {
                imageLoadStats.onDataLoad(loadDurationMs);
            }
        }

        @Override
        public final void onLoadCanceled(DataLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        }

        @Override
        public final Loader.LoadErrorAction onLoadError(DataLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
            loading = null;
            // The LoadInfo's own count persists across re-queues; e.g. if the policy returns 3,
            // the first two failures are re-posted as requests and the third stops.
            boolean retry = ++loadable.loadInfo.errorCount < loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA);
            if (retry) {
                obtainMessage(getMessageType(false), loadable.loadInfo).sendToTarget();
            } else {
                // A load given up on lets the next queued one start.
                post(this::continueLoad);
            }
            Log.w(TAG, String.format("%s loadError [%.3f s], will %s, url %s", name, loadDurationMs / 1000f,
                    retry ? "retry" : "stop", loadable.loadInfo.getLoadUrl()), error);
            // Retries happen by re-queueing above, so the Loader itself never retries.
            return Loader.DONT_RETRY;
        }

        public final void release() {
            loader.release();
        }

        public final boolean isLoading(String path) {
            return loading != null && loading.getPath().equals(path);
        }

        /**
         * Starts the next queued load only when this loader is idle; the DataLoadable reuses this
         * loader's single DataSource, so only one load runs per loader.
         */
        public final void continueLoad() {
            LoadInfo nextLoad = null;
            if (loading == null && !loader.isLoading()) {
                nextLoad = loadQueue.poll();
            }
            if (nextLoad == null) {
                return;
            }
            loading = nextLoad;
            DataLoadable loadable = new DataLoadable(nextLoad, dataSource);
            int minRetryCount = loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA);
            loader.startLoading(loadable, this, minRetryCount);
        }

        /**
         * Message for a finished load, or, with false, the request message used to re-queue after
         * an error.
         */
        abstract int getMessageType(boolean completed);
    }

    private final class VttLoader extends DataLoader {

        public VttLoader(int id, Queue<LoadInfo> loadQueue) {
            super(id, "VTT", loadQueue);
        }

        @Override
        int getMessageType(boolean completed) {
            return completed ? MSG_VTT_LOADED : MSG_VTT_REQUEST;
        }
    }

    private final class ImageLoader extends DataLoader {
        public ImageLoader(int id, Queue<LoadInfo> loadQueue) {
            super(id, "IMG", loadQueue);
        }

        @Override
        int getMessageType(boolean completed) {
            return completed ? MSG_IMG_LOADED : MSG_IMG_REQUEST;
        }
    }


    private static final class LoadTimeStats {
        private final int vttCount;
        private int count;
        private long totalMs;
        private long minMs;
        private long maxMs;

        private long startTimeMs;
        private String totalSpendTime;

        public LoadTimeStats(int count) {
            vttCount = count;
        }

        public final void onDataLoad(long durationMs) {
            if (count == 0 && startTimeMs == 0) {
                startTimeMs = SystemClock.elapsedRealtime() - durationMs;
            } else if (count == vttCount && totalSpendTime == null) {
                long endTimeMs = SystemClock.elapsedRealtime();
                totalSpendTime = String.format("%.3f s", (endTimeMs - startTimeMs) / 1000f);
                Log.d(TAG, "STATS load time, " + stats());
            }

            count++;
            if (durationMs < minMs || minMs == 0) {
                minMs = durationMs;
            }
            if (durationMs > maxMs) {
                maxMs = durationMs;
            }
            totalMs += durationMs;
        }

        public final String stats() {
            return count == 0 ? "-" : String.format(
                    "total %s, [count %d, avg-min-max %d-%d-%d ms]",
                    totalSpendTime != null ? totalSpendTime : "-",
                    count, totalMs / count, minMs, maxMs);
        }
    }


    /**
     * Reads a whole URL into memory; loadData holds exactly the bytes read once load returns.
     */
    private static final class DataLoadable implements Loader.Loadable {
        private final LoadInfo loadInfo;
        private final DataSource dataSource;
        private final DataSpec dataSpec;
        private byte[] loadData;

        public DataLoadable(LoadInfo loadInfo, DataSource dataSource) {
            this.loadInfo = loadInfo;
            this.dataSource = dataSource;
            dataSpec = new DataSpec.Builder()
                    .setUri(loadInfo.getLoadUrl())
                    .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                    .build();
        }

        @Override
        public void cancelLoad() {

        }

        @Override
        public void load() throws IOException {
            try {
                dataSource.open(dataSpec);
                int total = 0;
                // Read everything, doubling the buffer whenever it fills up.
                for (int size = 0; size != C.RESULT_END_OF_INPUT; ) {
                    total += size;
                    if (loadData == null) {
                        loadData = new byte[INITIAL_IMG_READ_SIZE];
                    } else if (total == loadData.length) {
                        loadData = Arrays.copyOf(loadData, loadData.length * 2);
                    }
                    size = dataSource.read(loadData, total, loadData.length - total);
                }
                // Trims to the bytes actually read, so callers can use loadData.length as the
                // size.
                loadData = Arrays.copyOf(loadData, total);
            } finally {
                // Closes the DataSource whether the read succeeded or threw, so the loader's
                // shared source can be opened again for the next load.
                DataSourceUtil.closeQuietly(dataSource);
            }
        }
    }


    /**
     * Cues of one VTT file plus a flag set once every cue has its cropped bitmap.
     */
    private final static class ThumbnailInfo {
        private final List<VttThumbnailCueInfo> vttCues;
        private boolean prepared;

        public ThumbnailInfo(List<VttThumbnailCueInfo> vttCues) {
            this.vttCues = Collections.unmodifiableList(vttCues);
        }

        /**
         * Crops each cue that points at this image out of the sprite using its x, y, width and
         * height; cues of other images keep their current bitmap. Once every cue has one, later
         * calls return at once. A crop that throws leaves that cue without a bitmap, so getImage
         * requests the image again.
         */
        public void onImageLoaded(String imagePath, Bitmap sourceBitmap) {
            if (prepared || sourceBitmap == null) {
                return;
            }
            boolean allThumbCreated = true;
            for (VttThumbnailCueInfo info : vttCues) {
                if (imagePath.equals(info.path)) {
                    try {
                        info.bitmap = Bitmap.createBitmap(sourceBitmap, info.x, info.y, info.width, info.height);
                    } catch (Exception e) {
                        Log.e(TAG, "Create subset bitmap error.", e);
                    }
                }
                allThumbCreated &= info.bitmap != null;
            }
            if (allThumbCreated) {
                prepared = true;
            }
        }
    }


    /**
     * Holds up to maxSize VTT entries by count, evicting the least recently used; get calls from
     * getImage also refresh recency.
     */
    private static final class ThumbnailCache extends LruCache<String, ThumbnailInfo> {
        ThumbnailCache(int size) {
            super(size);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, ThumbnailInfo oldValue, ThumbnailInfo newValue) {

        }
    }

    /**
     * Queue entry; getPath is the de-duplication key and errorCount counts failed attempts across
     * re-queues of the same object.
     */
    private abstract static class LoadInfo {
        int errorCount;

        abstract String getPath();

        abstract String getLoadUrl();
    }

    private final static class VttInfo extends LoadInfo {
        private final long startTimeUs;
        private final long durationUs;
        private final String vttPath;
        private final String vttUrl;

        /**
         * Callers pass the segment's end time, the running sum of the playlist walk, so the start
         * is recovered by subtracting the duration.
         */
        public VttInfo(long endTimeUs, long durationUs, String vttPath, String vttUrl) {
            this.startTimeUs = endTimeUs - durationUs;
            this.durationUs = durationUs;
            this.vttPath = vttPath;
            this.vttUrl = vttUrl;
        }

        @Override
        public String getPath() {
            return vttPath;
        }

        @Override
        public String getLoadUrl() {
            return vttUrl;
        }
    }

    /**
     * Image request keyed by image path; vttPath finds the cache entry whose cues receive the
     * crops.
     */
    private final static class ImageInfo extends LoadInfo {
        private final String vttPath;
        private final String imagePath;
        private final String imageUrl;

        public ImageInfo(String vttPath, String imagePath, String imageUrl) {
            this.vttPath = vttPath;
            this.imagePath = imagePath;
            this.imageUrl = imageUrl;
        }

        @Override
        public String getPath() {
            return imagePath;
        }

        @Override
        public String getLoadUrl() {
            return imageUrl;
        }
    }
}
