/*
 * Holds one process-wide wrapper over the Cast framework's shared context and the media router.
 * The first getInstance call with a context builds it, checking Google Play services and catching
 * runtime failures, so castContext and mediaRouter stay null when Cast cannot start. Every other
 * method checks those fields and falls back: listeners are not registered, the state reads as no
 * devices, and discovery does nothing. Discovery is started and stopped in pairs through one
 * shared callback, which the router uses to run an active scan for the Cast selector.
 */
package com.telrorix.connect;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telrorix.player.common.Logger;

/**
 * The app's Cast context: cast state, its listeners and device discovery. Without Google Play
 * services (or the Cast framework) it stays usable and reports no devices.
 */
public final class RNGoogleCastContext {

    private static final String TAG = "RNGoogleCastContext";

    @Nullable
    private static RNGoogleCastContext instance;

    @Nullable
    private final CastContext castContext;
    @Nullable
    private final String mainActivityClassName;
    /**
     * Has no overrides; it exists so the router has a callback to register, and this same object
     * is what stopCastStateDiscovery removes.
     */
    private final MediaRouter.Callback discoveryCallback = new MediaRouter.Callback() {
    };
    @Nullable
    private MediaRouter mediaRouter;

    private RNGoogleCastContext(Context context, @Nullable String mainActivityClassName) {
        this.mainActivityClassName = mainActivityClassName;
        CastContext sharedContext = null;
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                sharedContext = CastContext.getSharedInstance(context.getApplicationContext());
                mediaRouter = MediaRouter.getInstance(context.getApplicationContext());
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "Cast is unavailable.", e);
        }
        // Set after the try because a final field is assigned exactly once; it keeps the shared
        // context even if the router lookup after it failed.
        castContext = sharedContext;
    }

    /**
     * The context made at the app's start, or null before it.
     */
    @Nullable
    public static synchronized RNGoogleCastContext getInstance() {
        return instance;
    }

    public static synchronized RNGoogleCastContext getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * The first call makes the context, with the activity casting returns to.
     */
    public static synchronized RNGoogleCastContext getInstance(Context context, @Nullable String mainActivityClassName) {
        // Later calls return the first instance and ignore their context and activity name.
        if (instance == null) {
            instance = new RNGoogleCastContext(context, mainActivityClassName);
        }
        return instance;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (castContext != null) {
            castContext.addCastStateListener(listener);
        }
    }

    public void removeCastStateListener(CastStateListener listener) {
        if (castContext != null) {
            castContext.removeCastStateListener(listener);
        }
    }

    public int getCastState() {
        // Falls back to NO_DEVICES_AVAILABLE when Cast could not start.
        return castContext != null ? castContext.getCastState() : CastState.NO_DEVICES_AVAILABLE;
    }

    /**
     * Looks for Cast devices while the app is in the foreground.
     */
    public void startCastStateDiscovery() {
        if (castContext != null && mediaRouter != null && castContext.getMergedSelector() != null) {
            mediaRouter.addCallback(castContext.getMergedSelector(), discoveryCallback,
                    MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
    }

    public void stopCastStateDiscovery() {
        if (mediaRouter != null) {
            mediaRouter.removeCallback(discoveryCallback);
        }
    }
}
