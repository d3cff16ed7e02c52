/*
 * Collects player settings through chained setters and passes them all to the ExoDoris constructor
 * in a single build() call. Each setter returns the same builder and ignores null, empty or
 * non-positive input, so the defaults set in the constructor survive bad arguments. All
 * track-selection limits are written into one shared DefaultTrackSelector.ParametersBuilder, which
 * is created the first time a limit is set. Once build() has run, every setter and any second
 * build() fail their checkState guard.
 */
package com.alletec.doris;

import android.content.Context;
import android.text.TextUtils;
import android.view.SurfaceView;

import com.alletec.doris.plugin.Plugin;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Util;

import java.util.List;

public class ExoDorisBuilder {

    /**
     * 30000 ms is 30 seconds; this default is kept unless a positive increment is set.
     */
    private static final long DEFAULT_FAST_FORWARD_INCREMENT_MS = 30000;
    private static final long DEFAULT_REWIND_INCREMENT_MS = 30000;

    protected final Context context;
    protected boolean playWhenReady;
    protected String userAgent;
    protected int loadBufferMs;
    protected long forwardIncrementMs;
    protected long rewindIncrementMs;
    protected List<Plugin> plugins;
    protected SurfaceView surfaceView;
    /**
     * Stays null until a track-selection setter or setParamsBuilder fills it, and null makes
     * build() pass null parameters.
     */
    protected DefaultTrackSelector.ParametersBuilder parametersBuilder;
    protected RenderersFactory renderersFactory;
    protected Clock clock;

    /**
     * Set by build(). Every setter checks it through Assertions.checkState, which throws
     * IllegalStateException, so a builder cannot be changed after it has produced a player.
     */
    protected boolean buildCalled;

    public ExoDorisBuilder(Context context) {
        this.context = context;
        this.playWhenReady = Constants.DEFAULT_PLAY_WHEN_READY;
        // The default agent is derived from the context and the library tag; setUserAgent replaces
        // it only with non-empty text.
        this.userAgent = Util.getUserAgent(context, ExoDorisLibraryInfo.TAG);
        this.loadBufferMs = Constants.LOAD_CONTROL_BUFFER_MS;
        this.forwardIncrementMs = DEFAULT_FAST_FORWARD_INCREMENT_MS;
        this.rewindIncrementMs = DEFAULT_REWIND_INCREMENT_MS;
        this.buildCalled = false;
    }

    public ExoDorisBuilder setPlayWhenReady(boolean playWhenReady) {
        Assertions.checkState(!buildCalled);
        this.playWhenReady = playWhenReady;
        return this;
    }

    public ExoDorisBuilder setUserAgent(String userAgent) {
        Assertions.checkState(!buildCalled);
        if (!TextUtils.isEmpty(userAgent)) {
            this.userAgent = userAgent;
        }
        return this;
    }

    public ExoDorisBuilder setLoadBufferMs(int loadBufferMs) {
        Assertions.checkState(!buildCalled);
        // Zero or negative input keeps the current value, so setLoadBufferMs(0) leaves the
        // Constants default in place.
        if (loadBufferMs > 0) {
            this.loadBufferMs = loadBufferMs;
        }
        return this;
    }

    public ExoDorisBuilder setForwardIncrementMs(long forwardIncrementMs) {
        Assertions.checkState(!buildCalled);
        if (forwardIncrementMs > 0){
            this.forwardIncrementMs = forwardIncrementMs;
        }
        return this;
    }

    public ExoDorisBuilder setRewindIncrementMs(long rewindIncrementMs) {
        Assertions.checkState(!buildCalled);
        if (rewindIncrementMs > 0){
            this.rewindIncrementMs = rewindIncrementMs;
        }
        return this;
    }

    public ExoDorisBuilder setPlugins(List<Plugin> plugins) {
        Assertions.checkState(!buildCalled);
        // An empty list is treated like null, so plugins keeps its earlier value, which is null if
        // it was never set.
        if (plugins != null && plugins.size() > 0) {
            this.plugins = plugins;
        }
        return this;
    }

    public ExoDorisBuilder setSurfaceView(SurfaceView surfaceView) {
        Assertions.checkState(!buildCalled);
        if (surfaceView != null) {
            this.surfaceView = surfaceView;
        }
        return this;
    }

    /**
     * Replaces any builder that getParametersBuilder created earlier, so limits set before this
     * call are dropped. Limits set after it are written into the supplied builder.
     */
    public ExoDorisBuilder setParamsBuilder(DefaultTrackSelector.ParametersBuilder parametersBuilder) {
        Assertions.checkState(!buildCalled);
        if (parametersBuilder != null) {
            this.parametersBuilder = parametersBuilder;
        }
        return this;
    }

    public ExoDorisBuilder setMaxVideoSize(int width, int height) {
        Assertions.checkState(!buildCalled);
        // A non-positive side means no limit on that axis: setMaxVideoSize(1280, 0) becomes 1280 x
        // Integer.MAX_VALUE, and (0, 0) changes nothing and does not create a builder.
        if (width > 0 || height > 0){
            getParametersBuilder().setMaxVideoSize(width > 0 ? width : Integer.MAX_VALUE, height > 0 ? height : Integer.MAX_VALUE);
        }
        return this;
    }

    public ExoDorisBuilder setMaxVideoFrameRate(int fps) {
        Assertions.checkState(!buildCalled);
        if (fps > 0){
            getParametersBuilder().setMaxVideoFrameRate(fps);
        }
        return this;
    }

    public ExoDorisBuilder setMaxVideoBitrate(int bps) {
        Assertions.checkState(!buildCalled);
        if (bps > 0){
            getParametersBuilder().setMaxVideoBitrate(bps);
        }
        return this;
    }

    public ExoDorisBuilder setMinVideoBitrate(int bps) {
        Assertions.checkState(!buildCalled);
        if (bps > 0){
            getParametersBuilder().setMinVideoBitrate(bps);
        }
        return this;
    }

    public ExoDorisBuilder setPreferredAudioLanguage(String language) {
        Assertions.checkState(!buildCalled);
        if (!TextUtils.isEmpty(language)) {
            getParametersBuilder().setPreferredAudioLanguage(language);
        }
        return this;
    }

    public ExoDorisBuilder setPreferredTextLanguage(String language) {
        Assertions.checkState(!buildCalled);
        if (!TextUtils.isEmpty(language)) {
            getParametersBuilder().setPreferredTextLanguage(language);
        }
        return this;
    }

    /**
     * Creates the shared builder on first use so that successive setters stack their constraints
     * on one object.
     */
    protected DefaultTrackSelector.ParametersBuilder getParametersBuilder() {
        if (parametersBuilder == null) {
            parametersBuilder = new DefaultTrackSelector.ParametersBuilder(context);
        }
        return parametersBuilder;
    }

    /**
     * Null tells the player that no track-selection settings were given at all.
     */
    protected DefaultTrackSelector.Parameters buildParameters() {
        return parametersBuilder == null ? null : parametersBuilder.build();
    }

    public ExoDorisBuilder setRenderersFactory(RenderersFactory renderersFactory) {
        Assertions.checkState(!buildCalled);
        if (renderersFactory != null) {
            this.renderersFactory = renderersFactory;
        }
        return this;
    }

    public ExoDorisBuilder setClock(Clock clock) {
        Assertions.checkState(!buildCalled);
        if (clock != null) {
            this.clock = clock;
        }
        return this;
    }

    public ExoDoris build() {
        Assertions.checkState(!buildCalled);
        // The flag is set before the player is constructed, so the builder stays locked even if
        // construction throws.
        buildCalled = true;
        return new ExoDoris(context, playWhenReady, userAgent, loadBufferMs, forwardIncrementMs, rewindIncrementMs, plugins, surfaceView, buildParameters(), renderersFactory, clock);
    }
}
