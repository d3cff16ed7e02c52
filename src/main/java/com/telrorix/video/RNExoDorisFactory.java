/*
 * Builds an ExoDoris player, choosing the builder by ad type. IMA DAI and IMA CSAI get their own
 * builders with an ad view provider, and any other type gets the plain builder. The short overload
 * supplies defaults for the full one.
 */
package com.telrorix.video;

import android.content.Context;
import android.view.SurfaceView;

import com.alletec.doris.ExoDoris;
import com.alletec.doris.ExoDorisBuilder;
import com.alletec.doris.entity.DorisAdEvent;
import com.alletec.doris.ext.imacsai.ExoDorisImaCsaiBuilder;
import com.alletec.doris.ext.imadai.ExoDorisImaDaiBuilder;
import com.alletec.doris.plugin.Plugin;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.util.Assertions;

import java.util.List;

public final class RNExoDorisFactory {

    public ExoDoris createPlayer(
        Context context,
        DorisAdEvent.AdType adType,
        long forwardIncrementMs,
        long rewindIncrementMs,
        AdViewProvider adViewProvider
    ) {
        // Defaults are: start playing when ready, no user agent, a load buffer of 0, and no
        // plugins, surface view or track-selection parameters.
        return createPlayer(
            context,
            adType,
            true,
            null,
            0,
            forwardIncrementMs,
            rewindIncrementMs,
            null,
            null,
            null,
            adViewProvider
        );
    }

    public ExoDoris createPlayer(
        Context context,
        DorisAdEvent.AdType adType,
        boolean playWhenReady,
        String userAgent,
        int loadBufferInMilliseconds,
        long forwardIncrementMs,
        long rewindIncrementMs,
        List<Plugin> plugins,
        SurfaceView surfaceView,
        DefaultTrackSelector.ParametersBuilder paramsBuilder,
        AdViewProvider adViewProvider
    ) {
        ExoDorisBuilder builder;
        // Only the two IMA builders use adViewProvider, and checkNotNull throws if it is null; any
        // other adType, null included, uses the plain builder and ignores it.
        if (adType == DorisAdEvent.AdType.IMA_DAI) {
            builder = new ExoDorisImaDaiBuilder(context).setAdViewProvider(Assertions.checkNotNull(adViewProvider));
        } else if (adType == DorisAdEvent.AdType.IMA_CSAI) {
            builder = new ExoDorisImaCsaiBuilder(context).setAdViewProvider(Assertions.checkNotNull(adViewProvider));
        } else {
            builder = new ExoDorisBuilder(context);
        }
        // Whichever builder was chosen gets the same settings here before build produces the
        // player.
        return builder
            .setPlayWhenReady(playWhenReady)
            .setUserAgent(userAgent)
            .setLoadBufferMs(loadBufferInMilliseconds)
            .setForwardIncrementMs(forwardIncrementMs)
            .setRewindIncrementMs(rewindIncrementMs)
            .setPlugins(plugins)
            .setSurfaceView(surfaceView)
            .setParamsBuilder(paramsBuilder)
            .build();
    }

}
