/*
 * Extends ExoDoris so sources that Source.isImaCsai accepts play with an ImaAdsLoader. load builds
 * a new loader for each such source, wires it to one shared listener that forwards to the player's
 * IMA ad handler, and attaches it to the ExoPlayer before the base load runs.
 * buildMediaSourceFactory passes the current loader and the ad view provider to the media source
 * factory. release tears down the loader before the base player.
 */
package com.alletec.doris.ext.imacsai;

import android.content.Context;
import android.view.SurfaceView;

import androidx.annotation.Nullable;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.entity.Source;
import com.alletec.doris.plugin.Plugin;
import com.alletec.doris.source.DorisMediaSourceFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.util.Clock;

import java.util.List;

/**
 * Customized version of {@link ExoDoris} for playing Ads with the IMA client-side SDK.
 */
public class ExoDorisImaCsaiPlayer extends ExoDoris {

    /**
     * Null until the first IMA source load and after release; replaced on each later IMA load.
     */
    private ImaAdsLoader adsLoader;
    /**
     * One listener serves every loader this player creates, so its state must be reset whenever a
     * loader is dropped.
     */
    private final ExoDorisImaCsaiListener listener;
    private final AdViewProvider adViewProvider;

    ExoDorisImaCsaiPlayer(final Context context,
                          final boolean playWhenReady,
                          final String userAgent,
                          final int loadBufferMs,
                          final long forwardIncrementMs,
                          final long rewindIncrementMs,
                          final List<Plugin> plugins,
                          @Nullable final SurfaceView surfaceView,
                          @Nullable final DefaultTrackSelector.Parameters parameters,
                          final RenderersFactory renderersFactory,
                          @Nullable final Clock clock,
                          final AdViewProvider adViewProvider) {
        super(context, playWhenReady, userAgent, loadBufferMs,  forwardIncrementMs, rewindIncrementMs, plugins,
              surfaceView, parameters, renderersFactory, clock);
        this.adViewProvider = adViewProvider;
        // The handler is fixed here once, for the life of the player.
        listener = new ExoDorisImaCsaiListener();
        listener.setAdHandler(getImaAdHandler());
    }

    @Override
    public void load(final Source source, final boolean resetPosition) {
        if (Source.isImaCsai(source)) {
            // The old loader is released and the listener reset before replacement, so stale break
            // or ad state cannot hide transitions on the new source.
            if (adsLoader != null) {
                listener.reset();
                adsLoader.release();
            }
            adsLoader = new ImaAdsLoader.Builder(context)
                    .setAdEventListener(listener)
                    .setAdErrorListener(listener)
                    .build();
            adsLoader.setPlayer(getExoPlayer());
        }
        super.load(source, resetPosition);
    }

    @Override
    protected DorisMediaSourceFactory buildMediaSourceFactory(final Source source) {
        // The provider ignores adConfiguration and always returns the current loader; with no
        // loader, no provider is set.
        return super.buildMediaSourceFactory(source)
                .setAdsLoaderProvider(adsLoader == null ? null : adConfiguration -> adsLoader)
                .setAdViewProvider(adViewProvider);
    }

    @Override
    public void release() {
        // Loader teardown happens before the base release, and the field is nulled so a later load
        // starts fresh.
        if (adsLoader != null) {
            listener.reset();
            adsLoader.release();
            adsLoader = null;
        }
        super.release();
    }
}
