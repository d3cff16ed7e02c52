/*
 * Supplies the Cast framework its options, which hold only the receiver application id read from
 * the app's string resources, and adds no session providers of its own.
 */
package com.telrorix.connect;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.telrorix.video.R;

import java.util.List;

/**
 * Gives the Cast framework the app's receiver (R.string.cast_id); named in the manifest.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder().setReceiverApplicationId(context.getString(R.string.cast_id)).build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Null here gives the framework no session providers beyond its Cast one.
        return null;
    }
}
