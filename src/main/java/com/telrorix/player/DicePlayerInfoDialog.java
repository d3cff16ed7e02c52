/*
 * Shows a video's title, date and description in an AlertDialog whose placement follows
 * orientation: a bottom panel in portrait, a right-hand half-width panel in landscape. setData
 * must come before onCreate, because createViews reads data only once while building the views.
 * The scroll view's state is saved under SCROLL_VIEW and restored when the views are rebuilt from
 * a saved bundle.
 */
package com.telrorix.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telrorix.player.entity.VideoInformation;
import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.player.widget.DceScrollView;
import com.telrorix.video.R;

public class DicePlayerInfoDialog extends AlertDialog
{
	/**
	 * Bundle key under which the scroll view's own saved state is stored.
	 */
	private static final String SCROLL_VIEW = "SCROLL_VIEW";
	
	private ImageButton closeButton;
	private TextView subtitleTextView;
	private TextView dateTextView;
	private TextView descriptionTextView;
	private VideoInformation data;
	private DceScrollView scrollView;

	protected DicePlayerInfoDialog(Context context)
	{
		super(context);
	}

	protected DicePlayerInfoDialog(Context context, int theme)
	{
		super(context, theme);
	}

	protected DicePlayerInfoDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is read once at creation, so the layout is fixed for the dialog's lifetime.
		Configuration cfg = getContext().getResources().getConfiguration();
		boolean isPortrait = cfg.orientation == Configuration.ORIENTATION_PORTRAIT;

		createViews(isPortrait, savedInstanceState);
	}

	public void setData(final VideoInformation data)
	{
		// Only stored; already created views keep the text they showed.
		this.data = data;
	}
	
	@Override
	public Bundle onSaveInstanceState() {
	    Bundle bundle = super.onSaveInstanceState();
	    // Nests the scroll view's state in the dialog bundle so createViews can restore the scroll
	    // position.
	    bundle.putParcelable(SCROLL_VIEW, scrollView.onSaveInstanceState());
	    return bundle; 
	}
	
	@Override
	public void onRestoreInstanceState(final Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void dismiss()
	{
        super.dismiss();
	}
	

	private void createViews(boolean isPortrait, Bundle savedInstanceState)
	{
		DisplayMetrics dm = new DisplayMetrics();
		// The screen metrics size the window in both orientations.
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		LayoutInflater inflater = getLayoutInflater(); 
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.dce_player_info, null);
		// Attaching the inflated layout gives it layout params, which both orientation branches
		// then change.
		setContentView(layout);
		
		if (isPortrait)
		{
			getWindow().setGravity(Gravity.BOTTOM);
			// In portrait, the panel height equals the screen width; e.g. on a 1080x1920 screen
			// the bottom panel is 1080 px tall.
			getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, dm.widthPixels);
			layout.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		else
		{
			getWindow().setGravity(Gravity.TOP|Gravity.RIGHT);
			// In landscape, the panel takes half the width; e.g. 2400 px wide gives a 1200 px
			// panel pinned top-right.
			getWindow().setLayout(dm.widthPixels/2, WindowManager.LayoutParams.MATCH_PARENT);
			layout.getLayoutParams().height = WindowManager.LayoutParams.MATCH_PARENT;
		}
		
		closeButton = layout.findViewById(R.id.dce_info_close);
		closeButton.setOnClickListener(new View.OnClickListener(){ 
			
			@Override
			public void onClick(View v)
			{
				DicePlayerInfoDialog.this.dismiss();
			}
		});
		
		scrollView = layout.findViewById(R.id.dce_info_scroll_view); 
		subtitleTextView = layout.findViewById(R.id.dce_info_subtitle);
		dateTextView = layout.findViewById(R.id.dce_info_date);
		descriptionTextView = layout.findViewById(R.id.dce_info_description);
		
		// With no data the fields get null text and show empty.
		subtitleTextView.setText(data != null ? data.getTitle() : null);
		dateTextView.setText(data != null ? data.getDate() : null);
		descriptionTextView.setText(data != null ? data.getDescription() : null);
		
		if (savedInstanceState != null)
		{
			// Only runs when the dialog is rebuilt from saved state, returning the scroll view to
			// its earlier position.
			Parcelable parcelable = savedInstanceState.getParcelable(SCROLL_VIEW);
			scrollView.onRestoreInstanceState(parcelable);
		}
		
		applyTranslations();
	}
	
	private void applyTranslations()
	{
		// Looks the title up on the dialog after the content is set, then fills it with localized
		// text.
		TextView title = findViewById(R.id.dce_info_dialog_title);
		DiceLocalizedStrings strings = DiceLocalizedStrings.getInstance();
		title.setText(strings.string(DiceLocalizedStrings.StringId.player_settings_information_title));
	}
}
