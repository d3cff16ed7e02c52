/*
 * Wraps one ExoPlayer behind the DorisPlayer interface. The constructor builds the renderers,
 * track selector, load control, bandwidth meter and clock, then the player, with a media session
 * and an event logger. Each load(Source) records resume and limited-seek state and reattaches the
 * output plugin and stats listeners. It then sets up Mux stats, picks an offline or OkHttp data
 * source factory, starts a preview provider, and finally builds the media source and prepares the
 * player. Position, duration and state getters pass player values through limitSeekHandler, and
 * seeks go through its revertPosition, so the handler's current range shapes what callers see and
 * what the player receives.
 */
package com.alletec.doris;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.View;

import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.alletec.doris.analytics.MuxData;
import com.alletec.doris.analytics.MuxStats;
import com.alletec.doris.analytics.PlaybackStats;
import com.alletec.doris.analytics.PlaybackStatsProvider;
import com.alletec.doris.entity.DorisPlayerEvent;
import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.Track;
import com.alletec.doris.entity.VideoType;
import com.alletec.doris.internal.ImaAdHandler;
import com.alletec.doris.internal.LimitSeekHandler;
import com.alletec.doris.internal.PlaybackErrorHandler;
import com.alletec.doris.internal.ResumePositionHandler;
import com.alletec.doris.internal.preview.BIFReader;
import com.alletec.doris.internal.preview.PreviewProvider;
import com.alletec.doris.internal.preview.VttThumbnailExtractor;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.source.DorisMediaSourceFactory;
import com.alletec.doris.upstream.DorisOkhttpHelper;
import com.alletec.doris.util.DorisEventLogger;
import com.alletec.doris.util.TrackUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.endeavor.ExoConfig;
import com.google.android.exoplayer2.endeavor.LimitedSeekRange;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.Clock;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class ExoDoris implements DorisPlayer, DorisPlayerMuxIntegration {

    /**
     * Threshold for getCurrentVideoType: a live item longer than 120000 ms counts as
     * LIVE_WITH_DVR, so a live item lasting 90000 ms is plain LIVE.
     */
    public static final long MIN_LENGTH_OF_DVR_MS = TimeUnit.MINUTES.toMillis(2);

    /**
     * No-op output stored whenever a null output is set, so the output field is never null once
     * the constructor has run.
     */
    public static final DorisPlayerOutput DUMMY_PLAYER_OUTPUT = new DorisPlayerOutput() {};

    protected final Context context;
    private final SurfaceView surfaceView;
    private final String userAgent;
    private final int loadBufferMs;
    /**
     * Added to the player as an analytics listener in initializePlayer and removed only by
     * stopEventLogger; load also hands it each source.
     */
    private final DorisEventLogger exoEventLogger;

    private final RenderersFactory renderersFactory;
    private final DefaultTrackSelector trackSelector;
    private final DefaultLoadControl loadControl;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final List<Plugin> plugins;
    private final Clock clock;

    protected final LimitSeekHandler limitSeekHandler;
    protected final ResumePositionHandler resumeHandler;
    protected final PlaybackErrorHandler errorHandler;
    protected final ImaAdHandler imaAdHandler;
    /**
     * One Window reused by getWindowStartTime and requestPreviewImage; each getWindow call
     * overwrites its fields.
     */
    protected final Timeline.Window window;

    private DorisPlayerOutput output;
    /**
     * Recreated on every load by attachOutputPlugin; null until the first load.
     */
    private DorisPlayerOutputPlugin outputPlugin;
    private ExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private MuxStats muxStats;
    private MediaSessionCompat mediaSession;
    private MediaSessionConnector mediaSessionConnector;
    private PreviewProvider previewProvider;
    /**
     * Final, and built last in the constructor, because it takes the player that initializePlayer
     * creates.
     */
    private final PlaybackStatsProvider playbackStatsProvider;

    /**
     * Null renderersFactory, trackSelectorParameters or clock fall back to defaults. Every
     * collaborator the player builder takes must exist before initializePlayer runs.
     */
    public ExoDoris(
            Context context,
            boolean playWhenReady,
            String userAgent,
            int loadBufferMs,
            long seekForwardIncrementMs,
            long seekBackIncrementMs,
            List<Plugin> plugins,
            SurfaceView surfaceView,
            DefaultTrackSelector.Parameters trackSelectorParameters,
            RenderersFactory renderersFactory,
            Clock clock
    ) {
        this.context = context;
        this.plugins = plugins;
        this.surfaceView = surfaceView;
        this.userAgent = userAgent;
        this.loadBufferMs = loadBufferMs;

        exoEventLogger = new DorisEventLogger();
        this.renderersFactory = renderersFactory == null ? buildRenderersFactory(context) : renderersFactory;
        trackSelector = buildTrackSelector(context, trackSelectorParameters);
        loadControl = buildLoadControl();
        bandwidthMeter = buildBandWidthMeter(context);
        this.clock = clock == null ? Clock.DEFAULT : clock;
        limitSeekHandler = new LimitSeekHandler();
        // Both handlers keep a reference back to this player and are built before the player
        // itself exists.
        resumeHandler = new ResumePositionHandler(this);
        errorHandler = new PlaybackErrorHandler(this);
        imaAdHandler = new ImaAdHandler();
        window = new Timeline.Window();

        // Installs the dummy output before any plugin exists; imaAdHandler receives the null
        // argument itself, not the dummy.
        setDorisPlayerOutput(null);

        initializePlayer(context, playWhenReady, seekForwardIncrementMs, seekBackIncrementMs);

        playbackStatsProvider = new PlaybackStatsProvider(player);
    }

    /**
     * Builds the player from the collaborators prepared in the constructor, then wires the
     * surface, media session, logger and audio settings before the first load.
     */
    private void initializePlayer(Context context, boolean playWhenReady, long seekForwardIncrementMs, long seekBackIncrementMs) {
        this.player = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .setBandwidthMeter(bandwidthMeter)
                .setSeekForwardIncrementMs(seekForwardIncrementMs)
                .setSeekBackIncrementMs(seekBackIncrementMs)
                .setClock(clock)
                .build();

        // Without a surface view, no video surface is attached here; callers can render elsewhere.
        if (surfaceView != null) {
            this.player.setVideoSurfaceView(surfaceView);
        }

        // The session is tagged with the package name, and the connector links it to the player so
        // media-session controls act on this player.
        this.mediaSession = new MediaSessionCompat(context, context.getPackageName());
        this.mediaSessionConnector = new MediaSessionConnector(mediaSession);
        this.mediaSessionConnector.setPlayer(this.player);
        this.mediaSession.setActive(true);

        player.addAnalyticsListener(exoEventLogger);

        // The true flag asks ExoPlayer to manage audio focus itself with the default attributes.
        player.setAudioAttributes(AudioAttributes.DEFAULT, true);
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Detaching first means a second load leaves no listeners from the previous plugin or stats
     * registration. The new plugin captures the current output and is told it is preparing before
     * any player events can reach it.
     */
    private void attachOutputPlugin(Source source) {
        detachOutputPlugin();

        outputPlugin = new DorisPlayerOutputPlugin(this, output, plugins);
        outputPlugin.onPreparing();
        playbackStatsProvider.onPrepareMedia(source.getUrl());
        player.addListener(outputPlugin);
        player.addAnalyticsListener(outputPlugin);
        player.addAnalyticsListener(playbackStatsProvider);
    }

    /**
     * Calls onRelease before unregistering, so the plugin can still act on the player during its
     * own release.
     */
    private void detachOutputPlugin() {
        if (outputPlugin != null) {
            outputPlugin.onRelease();
            player.removeListener(outputPlugin);
            player.removeAnalyticsListener(outputPlugin);
            player.removeAnalyticsListener(playbackStatsProvider);
        }
    }

    /**
     * Only the output field gets the dummy on null; the ad handler and any live plugin receive the
     * argument exactly as passed.
     */
    private void setDorisPlayerOutput(DorisPlayerOutput output) {
        this.output = output == null ? DUMMY_PLAYER_OUTPUT : output;

        imaAdHandler.setDorisPlayerOutput(output);
        if (outputPlugin != null) {
            outputPlugin.setDorisPlayerOutput(output);
        }
    }

    private RenderersFactory buildRenderersFactory(Context context) {
        return new DefaultRenderersFactory(context);
    }

    /**
     * Caller-supplied parameters win; otherwise defaults are built from the context.
     */
    private DefaultTrackSelector buildTrackSelector(Context context, DefaultTrackSelector.Parameters trackSelectorParameters) {
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, buildExoTrackSelectionFactory());
        trackSelector.setParameters(trackSelectorParameters == null ? buildTrackSelectorParameters(context) : trackSelectorParameters);
        return trackSelector;
    }

    /**
     * Adaptive selection tuned with the thresholds and bandwidth fraction in Constants.
     */
    private ExoTrackSelection.Factory buildExoTrackSelectionFactory () {
        return new AdaptiveTrackSelection.Factory(
                Constants.MIN_DURATION_FOR_QUALITY_INCREASE_MS,
                Constants.MAX_DURATION_FOR_QUALITY_DECREASE_MS,
                Constants.MIN_DURATION_TO_RETAIN_AFTER_DISCARD_MS,
                Constants.BANDWIDTH_FRACTION);
    }

    private DefaultTrackSelector.Parameters buildTrackSelectorParameters(Context context) {
        return new DefaultTrackSelector.ParametersBuilder(context).build();
    }

    /**
     * loadBufferMs is both the minimum and maximum buffer, so 30000 gives a fixed 30000 ms target;
     * the start and after-rebuffer thresholds come from Constants.
     */
    private DefaultLoadControl buildLoadControl() {
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(loadBufferMs, loadBufferMs, Constants.LOAD_CONTROL_START_BUFFER_MS,
                        Constants.LOAD_CONTROL_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .build();
    }

    private DefaultBandwidthMeter buildBandWidthMeter(Context context) {
        return new DefaultBandwidthMeter.Builder(context).build();
    }

    /**
     * Returns this so the call can be chained.
     */
    public ExoDoris stopEventLogger() {
        player.removeAnalyticsListener(exoEventLogger);
        return this;
    }

    public ImaAdHandler getImaAdHandler() {
        return imaAdHandler;
    }

    @Override
    public ExoPlayer getExoPlayer() {
        return player;
    }

    @Override
    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    @Override
    public void load(Source source) {
        load(source, true);
    }

    @Override
    public void load(Source source, boolean resetPosition) {
        exoEventLogger.onLoadSource(source);
        initialPosition(source);
        initialLimitedRange(source);
        attachOutputPlugin(source);

        initializeMuxStats(source);
        initializeDataSourceFactory(source);
        initializePreview(source);

        // A pending resume position forces resetPosition to false, so load(source, true) with a
        // resume position of 60000 keeps the seeked position instead of returning to the default
        // start.
        resetPosition &= !resumeHandler.hasResumePosition();
        resumeHandler.maybeSeekToResume(); // set position before `DorisPlayer#play`

        DorisMediaSourceFactory dorisMediaSourceFactory = buildMediaSourceFactory(source);
        // The media source is built from the source's media item with the freshly chosen data
        // source factory and the source's offline license.
        MediaSource mediaSource = dorisMediaSourceFactory.createMediaSource(source.getMediaItem());
        player.setMediaSource(mediaSource, resetPosition);
        player.prepare();
    }

    /**
     * Re-prepares the current media source without rebuilding any of the per-source state that
     * load sets up.
     */
    public void prepare() {
        player.prepare();
    }

    /**
     * These getters report raw player values only after limitSeekHandler has adjusted them.
     */
    @Override
    public int getPlaybackState() {
        return limitSeekHandler.adjustPlaybackState(player.getPlaybackState());
    }

    @Override
    public long getCurrentPosition() {
        return limitSeekHandler.adjustPosition(player.getCurrentPosition());
    }

    @Override
    public long getBufferedPosition() {
        return limitSeekHandler.adjustPosition(player.getBufferedPosition());
    }

    @Override
    public long getDuration() {
        return limitSeekHandler.adjustDuration(player.getDuration());
    }

    /**
     * Returns C.TIME_UNSET while the timeline is empty; otherwise reads the current item's window
     * start and passes it through revertTimestamp.
     */
    @Override
    public long getWindowStartTime() {
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return C.TIME_UNSET;
        }

        long windowStartTimeMs = timeline.getWindow(player.getCurrentMediaItemIndex(), window).windowStartTimeMs;
        return limitSeekHandler.revertTimestamp(windowStartTimeMs);
    }

    @Override
    public boolean isPlayingAd() {
        // True if ExoPlayer is playing an ad itself or the IMA handler reports one.
        return player.isPlayingAd() || imaAdHandler.isPlayingAd();
    }

    /**
     * A source without a resume position leaves the handler's existing value unchanged.
     */
    private void initialPosition(Source source) {
        if (source.hasResumePosition()) {
            resumeHandler.setResumePosition(source.getResumePosition());
        }
    }

    /**
     * The handler's range is always replaced, and cleared when the source has none. Because this
     * runs after initialPosition, a range overrides any resume position the source gave.
     */
    private void initialLimitedRange(Source source) {
        LimitedSeekRange limitedSeekRange = source.getLimitedSeekRange();
        limitSeekHandler.setLimitedSeekRange(limitedSeekRange);

        if (limitedSeekRange == null)
            return;

        // The range start becomes the resume point when the handler treats the content as VOD or
        // the range asks to seek to start; otherwise the resume position is set to -1L.
        if (limitSeekHandler.isUseAsVod() || limitedSeekRange.isSeekToStart()) {
            resumeHandler.setResumePosition(limitedSeekRange.getStartTimeMs());
        } else {
            resumeHandler.setResumePosition(-1L);
        }
    }

    /**
     * A source without Mux properties releases any existing stats, so the previous source's
     * session does not carry over.
     */
    private void initializeMuxStats(Source source) {
        Source.MuxProperties options = source.getMuxProperties();
        if (options == null) {
            releaseMuxStats();
        } else {
            setupMuxStats(options.getMuxData(), options.getVideoSurfaceView(), options.getUuid(), source.getUrl());
        }
    }

    /**
     * The first use creates MuxStats bound to the player and registers it with the error handler;
     * later calls reuse it. The surface view is updated in both cases.
     */
    private void setupMuxStats(MuxData muxData, View videoSurfaceView, String uuid, String sourceUrl) {
        if (muxStats == null) {
            muxStats = new MuxStats(context, player, muxData, uuid, sourceUrl);
            errorHandler.setMuxStats(muxStats);
        } else {
            // change the video while reusing Mux's player instance
            muxStats.videoChange(muxData, sourceUrl);
        }
        muxStats.setVideoSurfaceView(videoSurfaceView);
    }

    /**
     * Offline sources read through the DlmWrapper factory; online sources use an OkHttp client
     * with the helper's TLS socket factory, trust manager and cookie jar.
     */
    private void initializeDataSourceFactory(Source source) {
        if (source.shouldPlayOffline()) {
            dataSourceFactory = DlmWrapper.getInstance(context).buildDataSourceFactory(bandwidthMeter);
        } else {
            Pair<SSLSocketFactory, X509TrustManager> tlsHelper = DorisOkhttpHelper.createSSLSocketFactory();
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                    .sslSocketFactory(tlsHelper.first, tlsHelper.second)
                    .cookieJar(new DorisOkhttpHelper.JavaNetCookieJar());
            long httpTimeout = ExoConfig.getInstance().getHttpTimeoutMs();
            // Timeouts are applied only when positive; zero or a negative value leaves OkHttp's
            // own defaults.
            if (httpTimeout > 0) {
                okHttpClientBuilder.connectTimeout(httpTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(httpTimeout, TimeUnit.MILLISECONDS)
                        .writeTimeout(httpTimeout, TimeUnit.MILLISECONDS);
            }
            // The bandwidth meter is the transfer listener, so online reads feed the throughput
            // estimate used by adaptive track selection.
            dataSourceFactory = new OkHttpDataSource.Factory(okHttpClientBuilder.build())
                    .setUserAgent(userAgent)
                    .setTransferListener(bandwidthMeter);
        }
        // Content type is pushed to Mux, when present, and to the error handler for offline and
        // online sources alike.
        int contentType = source.getContentType();
        if (muxStats != null) {
            muxStats.setStreamType(contentType);
        }
        errorHandler.setContentType(contentType);
    }

    /**
     * VTT thumbnails take priority over a BIF file; with neither, previewProvider stays null after
     * releasePreview. The VTT extractor reads through dataSourceFactory, so this must follow
     * initializeDataSourceFactory.
     */
    private void initializePreview(Source source) {
        releasePreview();
        if (!source.getPreviewVttTrackUris().isEmpty()) {
            VttThumbnailExtractor thumbnailExtractor = new VttThumbnailExtractor(dataSourceFactory);
            thumbnailExtractor.start(source.getPreviewVttTrackUris());
            previewProvider = thumbnailExtractor;
        } else if (source.getPreviewBIFUri() != null) {
            previewProvider = new BIFReader(source.getPreviewBIFUri().toString());
        }
    }

    /**
     * Protected, so a subclass can supply its own factory; it reads dataSourceFactory, so it is
     * valid only after initializeDataSourceFactory.
     */
    protected DorisMediaSourceFactory buildMediaSourceFactory(Source source) {
        return new DorisMediaSourceFactory(context, dataSourceFactory)
                .setOfflineLicense(source.getOfflineLicense());
    }

    @Override
    public void setDorisListener(DorisPlayerOutput output) {
        setDorisPlayerOutput(output);
    }

    @Override
    public void addListener(Player.Listener listener) {
        player.addListener(listener);
    }

    @Override
    public void removeListener(Player.Listener listener) {
        player.removeListener(listener);
    }

    @Override
    public void addAnalyticsListener(AnalyticsListener listener) {
        player.addAnalyticsListener(listener);
    }

    @Override
    public void removeAnalyticsListener(AnalyticsListener listener) {
        player.removeAnalyticsListener(listener);
    }

    @Override
    public Format getVideoFormat() {
        return player.getVideoFormat();
    }

    /**
     * Only forwards to Mux; the player's own video surface is not changed here.
     */
    @Override
    public void setVideoSurfaceView(View videoSurfaceView) {
        if (muxStats != null) {
            muxStats.setVideoSurfaceView(videoSurfaceView);
        }
    }

    @Override
    public void setDeviceOrientation(int deviceOrientation) {
        if (muxStats != null) {
            muxStats.setDeviceOrientation(deviceOrientation);
        }
    }

    /**
     * Stops playback but keeps the player, so prepare or load can start it again.
     */
    @Override
    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    @Override
    public void activateMediaSession() {
        if (mediaSession != null) {
            mediaSession.setActive(true);
        }
    }

    @Override
    public void deactivateMediaSession() {
        if (mediaSession != null) {
            mediaSession.setActive(false);
        }
    }

    /**
     * Clears the range and output first, then Mux stats, then the player and media session.
     */
    @Override
    public void release() {
        limitSeekHandler.setLimitedSeekRange(null);
        setDorisPlayerOutput(null);
        releaseMuxStats();
        releasePlayer();
    }

    /**
     * The plugin is detached and the preview closed while the player still exists; the media
     * session is released after the player.
     */
    private void releasePlayer() {
        detachOutputPlugin();
        releasePreview();
        if (player != null) {
            player.release();
        }
        if (mediaSession != null) {
            mediaSession.release();
        }
    }

    private void releaseMuxStats() {
        if (muxStats != null) {
            errorHandler.removeMuxStats();
            muxStats.release();
            muxStats = null;
        }
    }

    private void releasePreview() {
        if (previewProvider != null) {
            previewProvider.close();
            previewProvider = null;
        }
    }

    @Override
    public void play() {
        player.play();
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekForward() {
        player.seekForward();
    }

    @Override
    public void seekBack() {
        player.seekBack();
    }

    /**
     * Unlike the other seek methods, this also starts playback.
     */
    @Override
    public void seekToDefaultPosition() {
        player.seekToDefaultPosition();
        player.play();
    }

    /**
     * In VOD mode, clears the handler's ended flag and converts the caller position with
     * revertPosition before storing it, then lets the resume handler seek.
     */
    @Override
    public void setResumePosition(long positionMs) {
        if (limitSeekHandler.isUseAsVod()) {
            limitSeekHandler.setPlaybackEnded(false);
            positionMs = limitSeekHandler.revertPosition(positionMs);
        }

        resumeHandler.setResumePosition(positionMs);
        resumeHandler.maybeSeekToResume();
    }

    /**
     * The caller position is converted with revertPosition before reaching the player.
     */
    @Override
    public void seekTo(long positionMs) {
        long revertPositionMs = limitSeekHandler.revertPosition(positionMs);
        player.seekTo(revertPositionMs);
    }

    /**
     * Works from the adjusted position, so a position of 50000 with an offset of 10000 calls
     * seekTo(60000), which then reverts it.
     */
    @Override
    public void seekBy(long offsetMs) {
        seekTo(getCurrentPosition() + offsetMs);
    }

    /**
     * A change is reported when either the new or the previous range is non-null, so clearing a
     * range also notifies, while null to null does not.
     */
    @Override
    public void limitSeekRange(LimitedSeekRange limitedSeekRange) {
        boolean shouldNotifyVideoTypeChanged = limitedSeekRange != null || limitSeekHandler.getLimitedSeekRange() != null;
        limitSeekHandler.setLimitedSeekRange(limitedSeekRange);

        if (shouldNotifyVideoTypeChanged && output != null) {
            // Notify the change of the type of the video (e.g. VOD, LIVE with DVR, LIVE)
            output.onPlayerEvent(DorisPlayerEvent.of(DorisPlayerEvent.Event.VIDEO_TYPE_CHANGED));
        }

        if (limitedSeekRange == null)
            return;

        // The position is read before the range sees the current timeline, so it can be checked
        // against the updated range.
        long oldPosition = player.getCurrentPosition();
        limitedSeekRange.onTimelineChanged(player.getCurrentTimeline());
        // If the old position falls outside the new range, VOD or seek-to-start ranges jump to the
        // range start through seekTo(0); otherwise the player returns to its live default
        // position.
        if (LimitedSeekRange.adjustPosition(oldPosition, limitedSeekRange).isInvalid()) {
            if (LimitedSeekRange.isUseAsVod(limitedSeekRange) || limitedSeekRange.isSeekToStart()) {
                seekTo(0);
            } else {
                player.seekToDefaultPosition();
            }
        }
    }

    @Deprecated
    public LimitedSeekRange getLimitedSeekRange() {
        return limitSeekHandler.getLimitedSeekRange();
    }

    @Override
    public void setPlaybackSpeed(float playbackSpeed) {
        player.setPlaybackSpeed(playbackSpeed);
    }

    @Override
    public void setStreamSessionId(String streamSessionId) {
        playbackStatsProvider.onStreamSessionId(streamSessionId);
    }

    /**
     * Returns without change when no renderer handles the track's type or tracks are not mapped
     * yet.
     */
    @Override
    public void selectTrack(Track track) {
        int rendererIndex = findRendererIndex(track.getTrackType());
        if (rendererIndex < 0) {
            return;
        }

        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return;
        }

        DefaultTrackSelector.Parameters.Builder trackSelectionParameters = trackSelector.buildUponParameters();
        TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);

        String trackName = track.getName();
        int trackIndex = -1;
        // Matches by display name without breaking, so when two groups share a name, the last one
        // wins.
        for (int i = 0; i < trackGroups.length; i++) {
            String name = TrackUtils.getTrackName(trackGroups.get(i), track.getTrackType());
            if (name != null && name.equals(trackName)) {
                trackIndex = i;
            }
        }

        // The override pins the first track of the matched group; with no match, overrides for
        // that type are cleared.
        if (trackIndex >= 0) {
            trackSelectionParameters.setOverrideForType(new TrackSelectionOverride(trackGroups.get(trackIndex), 0));
        } else {
            trackSelectionParameters.clearOverridesOfType(track.getTrackType());
        }

        // A subtitle renderer is disabled when no group matched and enabled when one did, so an
        // unknown name turns subtitles off.
        if (track.isSubtitle()) {
            trackSelectionParameters.setRendererDisabled(rendererIndex, trackIndex < 0);
        }

        trackSelector.setParameters(trackSelectionParameters);
    }

    /**
     * Returns the first renderer of the type that has at least one track group, or -1 if tracks
     * are unmapped or no such renderer exists.
     */
    private int findRendererIndex(@C.TrackType int trackType) {
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo == null) {
            return -1;
        }

        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            TrackGroupArray trackGroups = trackInfo.getTrackGroups(i);
            if (trackGroups.length == 0) {
                continue;
            }
            if (trackInfo.getRendererType(i) == trackType) {
                return i;
            }
        }

        return -1;
    }

    /**
     * UNKNOWN until tracks are mapped. Live items over MIN_LENGTH_OF_DVR_MS are LIVE_WITH_DVR,
     * other live items LIVE, and anything the limit handler treats as VOD is reported as VOD.
     */
    @Override
    public VideoType getCurrentVideoType() {
        if (trackSelector.getCurrentMappedTrackInfo() == null) {
            return VideoType.UNKNOWN;
        }

        VideoType videoType =
                player.isCurrentMediaItemLive()
                        ? (player.getDuration() > MIN_LENGTH_OF_DVR_MS ? VideoType.LIVE_WITH_DVR : VideoType.LIVE)
                        : VideoType.VOD;

        return limitSeekHandler.isUseAsVod() ? VideoType.VOD : videoType;
    }

    @Override
    public Bitmap requestPreviewImage(long positionMs) {
        // No preview source was found for the loaded media.
        if (previewProvider == null) {
            return null;
        }

        // For VOD the preview time is the position reverted to player time; for live it is shifted
        // by the window start to give wall-clock time, e.g. a window start of 1000000 ms plus
        // 30000 ms gives 1030000.
        long windowStartTimeMs = 0;
        if (player.isCurrentMediaItemLive()) {
            Timeline timeline = player.getCurrentTimeline();
            // An empty live timeline has no window start, so no image is returned.
            if (timeline.isEmpty()) {
                return null;
            }
            windowStartTimeMs = timeline.getWindow(player.getCurrentMediaItemIndex(), window).windowStartTimeMs;
        }

        long absPositionMs = windowStartTimeMs + limitSeekHandler.revertPosition(positionMs);
        return previewProvider.getImage(absPositionMs);
    }

    /**
     * Delegates to the provider, which has received analytics events since load last attached it.
     */
    @Override
    public PlaybackStats requestPlaybackStats() {
        return playbackStatsProvider.getPlaybackStats();
    }
}
