/*
 * Error overlay that shows a message, an error code and a retry button with a localized label.
 * setError fills in the text and wires the retry tap. applyTranslations re-reads the label from
 * the localized strings and can be called again later to refresh it.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrorix.player.translations.DiceLocalizedStrings;
import com.telrorix.video.R;

public class DceErrorOverlay extends LinearLayout {

    private TextView errorView;
    private View errorRetryButton;
    private TextView retryLabel;
    private TextView errorCode;

    /**
     * Does not inflate the layout, so setError and applyTranslations need the attribute
     * constructor.
     */
    public DceErrorOverlay(Context context) {
        super(context);
    }

    public DceErrorOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dce_playback_controls_error, this);
        errorView = findViewById(R.id.dce_controls_error_message);
        errorRetryButton = findViewById(R.id.dce_controls_error_retry_button);
        retryLabel = findViewById(R.id.dce_controls_error_retry_label);
        errorCode = findViewById(R.id.dce_controls_error_code);
        applyTranslations();
    }

    public DceErrorOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call replaces the earlier retry listener; passing null leaves the retry button with no
     * click action.
     */
    public void setError(CharSequence errorText, CharSequence code, View.OnClickListener retryListener) {
        errorView.setText(errorText);
        errorCode.setText(code);
        errorRetryButton.setOnClickListener(retryListener);
    }

    public void applyTranslations() {
        retryLabel.setText(DiceLocalizedStrings.getInstance().string(DiceLocalizedStrings.StringId.player_error_retry));
    }
}
