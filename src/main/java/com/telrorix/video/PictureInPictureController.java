/*
 * Controls picture-in-picture for a video activity through one shared instance holding an enabled
 * flag, the current mode flag and a listener. enterInPictureInPicture enters only when the mode is
 * enabled, not already active, supported, permitted by the user and the listener reports playback.
 * onIsPlayingChanged keeps a single play or pause button on the PiP window; pressing it sends a
 * broadcast that mediaControlReceiver, registered while in PiP, turns into onPlay or onPause. The
 * activity must forward its mode-change, resume, start and stop callbacks so the flag and receiver
 * track the system.
 */
package com.telrorix.video;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.DrawableRes;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import java.util.ArrayList;

public class PictureInPictureController {
    /**
     * This action ties the PendingIntent behind the PiP button to the IntentFilter the receiver
     * uses; both must share it.
     */
    private static final String ACTION_MEDIA_CONTROL = "media_control";
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int CONTROL_TYPE_PAUSE = 2;
    /**
     * Play and pause need different request codes because PendingIntent matching ignores extras;
     * with one code both would resolve to the same PendingIntent and deliver the older control
     * type.
     */
    private static final int REQUEST_PLAY = 1;
    private static final int REQUEST_PAUSE = 2;

    private static PictureInPictureController INSTANCE;

    private boolean isPictureInPictureEnabled;
    private boolean isInPictureInPictureMode;
    private EventListener eventListener;

    public static PictureInPictureController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PictureInPictureController();
        }
        return INSTANCE;
    }

    public boolean isPictureInPictureSupported(Context context) {
        if(context == null) return false;

        PackageManager packageManager = context.getPackageManager();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    public boolean isPictureInPicturePermissionGranted(Context context) {
        if(context == null) return false;

        AppOpsManager appManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // The SDK test runs first, so the AppOps call, whose operation needs API 26, never runs on
        // older devices; only MODE_ALLOWED counts, so PiP switched off for the app gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                appManager.checkOpNoThrow(
                        AppOpsManager.OPSTR_PICTURE_IN_PICTURE, context.getApplicationInfo().uid, context.getPackageName()
                ) == AppOpsManager.MODE_ALLOWED;
    }

    public boolean isInPictureInPictureMode() {
        return isInPictureInPictureMode;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setPictureInPictureEnabled(boolean enabled) {
        isPictureInPictureEnabled = enabled;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onPictureInPictureModeChanged(Context context, boolean isInPictureInPictureMode) {
        if(context == null) return;

        // The flag changes before the listener is told, so a listener reading
        // isInPictureInPictureMode sees the new value.
        this.isInPictureInPictureMode = isInPictureInPictureMode;
        if (eventListener != null) {
            eventListener.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }
        // The receiver is registered only while in picture-in-picture, and from API 33 for this
        // app's own broadcasts only. Unregistering without an earlier register, such as a repeated
        // false, throws IllegalArgumentException.
        if(isInPictureInPictureMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mediaControlReceiver, new IntentFilter(ACTION_MEDIA_CONTROL), Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(mediaControlReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
            }
        } else {
            context.unregisterReceiver(mediaControlReceiver);
        }
    }

    public void onActivityResumed() {
        // Clears the flag without telling the listener or unregistering the receiver; afterwards
        // start and stop no longer forward play and pause.
        isInPictureInPictureMode = false;
    }

    public void onActivityStarted() {
        // Only while in PiP does a start become onPlay and a stop become onPause.
        if (eventListener != null && isInPictureInPictureMode) {
            eventListener.onPlay();
        }
    }

    public void onActivityStopped() {
        if (eventListener != null && isInPictureInPictureMode) {
            eventListener.onPause();
        }
    }

    public void enterInPictureInPicture(Context context) {
        // A non-Activity context makes this cast throw ClassCastException; only null gets past it
        // to the return.
        Activity activity = (Activity)context;
        if(activity == null) return;

        if (this.isPictureInPictureEnabled && !this.isInPictureInPictureMode && this.isPictureInPictureSupported(context) && this.isPictureInPicturePermissionGranted(context)) {
            if (eventListener != null && eventListener.isPlaying()) {
                // Set before the system call, so a second call before
                // onPictureInPictureModeChanged arrives does not request PiP again.
                this.isInPictureInPictureMode = true;
                PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                activity.enterPictureInPictureMode(builder.build());
            }
        }
    }

    /**
     * While playing, the PiP window shows a pause action; while paused, it shows play.
     */
    public void onIsPlayingChanged(Activity activity, boolean isPlaying) {
        if (isPlaying) {
            updatePictureInPictureActions(
                    activity,
                    R.drawable.ic_pip_pause,
                    R.string.exo_controls_pause_description,
                    CONTROL_TYPE_PAUSE,
                    REQUEST_PAUSE
            );
        } else {
            updatePictureInPictureActions(
                    activity,
                    R.drawable.ic_pip_play,
                    R.string.exo_controls_play_description,
                    CONTROL_TYPE_PLAY,
                    REQUEST_PLAY
            );
        }
    }

    private void updatePictureInPictureActions(
            Activity activity,
            @DrawableRes int iconId,
            @StringRes int titleId,
            int controlType,
            int requestCode
    ) {
        if(activity == null || activity.isFinishing()) return;

        // The support check also ensures API 26, which PictureInPictureParams and RemoteAction
        // need; when PiP is disabled the window's actions stay as they were.
        if (!isPictureInPictureEnabled || !isPictureInPictureSupported(activity)) {
            return;
        }

        final PictureInPictureParams.Builder pictureInPictureParamsBuilder =
                new PictureInPictureParams.Builder();
        final ArrayList<RemoteAction> actions = new ArrayList<>();
        // FLAG_IMMUTABLE fixes the control type extra at creation and meets the API 31 rule that
        // each PendingIntent states its mutability.
        final PendingIntent intent =
                PendingIntent.getBroadcast(
                        activity,
                        requestCode,
                        new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType),
                        PendingIntent.FLAG_IMMUTABLE);
        final Icon icon = Icon.createWithResource(activity, iconId);
        final String title = activity.getString(titleId);
        actions.add(new RemoteAction(icon, title, title, intent));
        // setActions replaces the whole list, so each call leaves exactly one button.
        pictureInPictureParamsBuilder.setActions(actions);

        activity.setPictureInPictureParams(pictureInPictureParamsBuilder.build());
    }

    private final BroadcastReceiver mediaControlReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Broadcasts with another action, or arriving before a listener is set, are
                    // dropped.
                    if (intent == null
                            || !ACTION_MEDIA_CONTROL.equals(intent.getAction())
                            || eventListener == null) {
                        return;
                    }

                    // A missing extra reads as 0, which matches neither case and is ignored.
                    int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
                    switch (controlType) {
                        case CONTROL_TYPE_PLAY:
                            eventListener.onPlay();
                            break;

                        case CONTROL_TYPE_PAUSE:
                            eventListener.onPause();
                            break;
                    }
                }
            };

    /**
     * isPlaying gates entering PiP; onPlay and onPause come from the PiP button and from start or
     * stop while in PiP.
     */
    public interface EventListener {
        void onPlay();
        void onPause();
        boolean isPlaying();
        void onPictureInPictureModeChanged(boolean isInPictureInPictureMode);
    }
}
