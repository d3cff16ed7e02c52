package com.alletec.doris.ext.imadai;

import android.content.Context;

import com.alletec.doris.ExoDorisBuilder;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.util.Assertions;

/**
 * Builds {@link ExoDorisImaDaiPlayer} instances.
 */
public final class ExoDorisImaDaiBuilder extends ExoDorisBuilder {

    private AdViewProvider adViewProvider;

    /**
     * @param context the {@link Context}.
     */
    public ExoDorisImaDaiBuilder(final Context context) {
        super(context);
    }

    /**
     * Sets a {@link AdViewProvider} to provide where the IMA UI elements will be drawn.
     */
    public ExoDorisImaDaiBuilder setAdViewProvider(final AdViewProvider adViewProvider) {
        // Setters are locked once build() has run, so a value set afterwards cannot silently miss
        // the player that was already built.
        Assertions.checkState(!buildCalled);
        this.adViewProvider = adViewProvider;
        return this;
    }

    /**
     * Builds {@link ExoDorisImaDaiPlayer} instances.
     */
    @Override
    public ExoDorisImaDaiPlayer build() {
        // A builder makes exactly one player; a second call fails the state check rather than
        // sharing the same plugins list and settings.
        Assertions.checkState(!buildCalled);
        buildCalled = true;
        // The ad view provider may still be null here if it was never set.
        return new ExoDorisImaDaiPlayer(context, playWhenReady, userAgent, loadBufferMs, forwardIncrementMs,
                                        rewindIncrementMs, plugins, surfaceView, buildParameters(),
                                        renderersFactory, clock, adViewProvider);
    }
}
