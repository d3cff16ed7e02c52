/*
 * Shows the media route chooser dialog and switches it to immersive mode when the activity is
 * already full screen or when the static flag set through setIsFullscreen asks for it.
 */
package com.telrorix.player.cast;

import android.app.Dialog;
import android.os.Bundle;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

import com.telrorix.player.common.Utils;

public class DceRouteDialogFragment extends MediaRouteChooserDialogFragment {
	/**
	 * Static, so one setIsFullscreen call applies to every later dialog of this class until it is
	 * set again.
	 */
	private static boolean isFullScreen = false;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (Utils.isActivityInFullScreen(getActivity()) || isFullScreen) {
			Utils.setupImmersiveDialog(dialog, getContext());
		}
		return dialog;
	}

	public static void setIsFullscreen(final boolean isFullscreen) {
		DceRouteDialogFragment.isFullScreen = isFullscreen;
	}
}
