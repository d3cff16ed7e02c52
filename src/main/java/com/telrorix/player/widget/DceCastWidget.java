/*
 * Hosts a cast route button that is hidden while the cast state is NO_DEVICES_AVAILABLE and shown
 * in any other state. The button itself takes no clicks or focus; the whole layout is the click
 * target and opens the button's dialog. The dialog factory builds a DceRouteDialogFragment and
 * keeps it so that dismissDialog can close it. The cast state listener is added in the
 * constructor, added again on attach after a removal, and removed on detach and on finalization.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.player.cast.DceRouteDialogFragment;
import com.telrorix.player.common.Logger;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class DceCastWidget extends LinearLayout {

    private MediaRouteButton button;
    private DceRouteDialogFragment dialog;
    /**
     * Kept as a single instance so the same object can be both added to and removed from the cast
     * context.
     */
    private CastStateListener castStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int i) {
            handleStateChange(i);
        }
    };

    public DceCastWidget(Context context) {
        this(context, null);
    }

    public DceCastWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        button = new MediaRouteActionProvider(context).onCreateMediaRouteButton();
        button.setDialogFactory(new MediaRouteDialogFactory() {
            @Override
            public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
                // Only the latest chooser dialog is kept; each new one replaces the earlier
                // reference.
                dialog = new DceRouteDialogFragment();
                return dialog;
            }
        });
        // A failure to register is logged and construction goes on, so the button starts from the
        // state read below.
        try {
            RNGoogleCastContext.getInstance(context).addCastStateListener(castStateListener);
        } catch (Exception e) {
            Logger.e("DceCastWidget", "GoogleCast addCastStateListener() error.", e);
        }
        addView(button);
        // Links the button to the cast framework's route selector.
        CastButtonFactory.setUpMediaRouteButton(context, button);
        button.setBackground(null);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                button.showDialog();
            }
        });
        // The button gives up input so that clicks and focus go to this layout, whose listener
        // opens the dialog.
        button.setClickable(false);
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(false);

        // The default keeps the button hidden when Play services are unavailable or reading the
        // state throws.
        int state = CastState.NO_DEVICES_AVAILABLE;
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
                state = RNGoogleCastContext.getInstance(context).getCastState();
            }
        } catch (Exception e) {
            Logger.e("DceCastWidget", "GoogleCast getCastState() error.", e);
        }
        handleStateChange(state);
    }

    /**
     * Creates no button and registers no listener.
     */
    public DceCastWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void handleStateChange(int state) {
        if (state == CastState.NO_DEVICES_AVAILABLE) {
            button.setVisibility(GONE);
        } else {
            button.setVisibility(VISIBLE);
        }
    }

    /**
     * The cast context keeps its listeners, so the widget's listener is taken off it while the
     * widget is detached, and put back when it is attached again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding leaves one registration even though the constructor already added
        // the same listener.
        RNGoogleCastContext.getInstance(getContext()).removeCastStateListener(castStateListener);
        RNGoogleCastContext.getInstance(getContext()).addCastStateListener(castStateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        RNGoogleCastContext.getInstance(getContext()).removeCastStateListener(castStateListener);
    }

    /**
     * Also unregisters the listener when the object is finalized, which may be late or may not
     * happen at all.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try {
            RNGoogleCastContext.getInstance(getContext()).removeCastStateListener(castStateListener);
        } catch (Exception e) {
            Logger.e("DceCastWidget", "GoogleCast removeCastStateListener() error.", e);
        }
    }

    /**
     * Closes only the last chooser dialog created; dismissAllowingStateLoss lets this run even
     * after the host's state has been saved.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
