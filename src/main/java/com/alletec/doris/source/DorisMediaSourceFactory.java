package com.alletec.doris.source;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

/**
 * Creates the media sources of the player's media items, loading them through the given data source
 * factory. A downloaded item plays with its stored offline licence.
 */
public class DorisMediaSourceFactory {

    private final DefaultMediaSourceFactory mediaSourceFactory;
    @Nullable
    private String offlineLicense;

    public DorisMediaSourceFactory(Context context, DataSource.Factory dataSourceFactory) {
        // Local files, assets and content URIs are read directly; other URIs through the given factory.
        mediaSourceFactory = new DefaultMediaSourceFactory(context)
                .setDataSourceFactory(new DefaultDataSource.Factory(context, dataSourceFactory));
    }

    /**
     * The Base64 key set id of a downloaded item's licence, or null.
     */
    public DorisMediaSourceFactory setOfflineLicense(@Nullable String offlineLicense) {
        // Applies to every item created afterwards, until it is set back to null.
        this.offlineLicense = offlineLicense;
        return this;
    }

    public DorisMediaSourceFactory setAdsLoaderProvider(@Nullable AdsLoader.Provider adsLoaderProvider) {
        mediaSourceFactory.setAdsLoaderProvider(adsLoaderProvider);
        return this;
    }

    public DorisMediaSourceFactory setAdViewProvider(@Nullable AdViewProvider adViewProvider) {
        mediaSourceFactory.setAdViewProvider(adViewProvider);
        return this;
    }

    public MediaSource createMediaSource(MediaItem mediaItem) {
        MediaItem.LocalConfiguration localConfiguration = mediaItem.localConfiguration;
        // Only items with a DRM configuration get the key set id. Other items, and all items while
        // no licence is set, play as given.
        if (offlineLicense != null && localConfiguration != null && localConfiguration.drmConfiguration != null) {
            // An invalid Base64 string throws here; the decoded bytes are the raw key set id.
            mediaItem = mediaItem.buildUpon()
                    .setDrmConfiguration(localConfiguration.drmConfiguration.buildUpon()
                            .setKeySetId(Base64.decode(offlineLicense, Base64.DEFAULT))
                            .build())
                    .build();
        }
        // Local files, assets and content URIs go through the wrapping data source set in the
        // constructor.
        return mediaSourceFactory.createMediaSource(mediaItem);
    }
}
