package com.telrorix.player.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrorix.player.presenter.DceStatsPresenter;
import com.telrorix.player.statistics.StatsProvider;
import com.telrorix.video.R;

/**
 * A simple view which receives data from {@link DceStatsPresenter} and
 * shows retrieved player stats to end-users.
 */
public class DceStatsWidget extends LinearLayout implements DceStatsPresenter.StatsView {

  /**
   * Shows presenter-supplied stats text and keeps the matching stream session ID for copying.
   */
  private DceStatsPresenter presenter;
  private TextView textView;
  private ImageButton closeButton;
  private String streamSessionId;
  private StatsWidgetListener listener;

  /**
   * Only the attribute-set constructor inflates the layout; with the others, textView is null and
   * updateData would throw.
   */
  public DceStatsWidget(Context context) {
    super(context);
  }

  public DceStatsWidget(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.dce_stats_widget, this);

    closeButton = findViewById(R.id.dce_stats_close_button);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (listener != null) {
          listener.onClose();
        }
      }
    });

    textView = findViewById(R.id.dce_stats_text_view);
    textView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // Long-press copies the session ID to the clipboard, or warns when none has arrived yet
        // via updateData.
        if (TextUtils.isEmpty(streamSessionId)) {
          Toast.makeText(v.getContext(), "Stream session ID is empty!", Toast.LENGTH_SHORT).show();
        } else {
          ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
          ClipData clipData = ClipData.newPlainText("streamSessionId", streamSessionId);
          clipboardManager.setPrimaryClip(clipData);
          Toast.makeText(v.getContext(), "Stream session ID has been copied successfully!", Toast.LENGTH_SHORT).show();
        }
        // Returning true consumes the long press so no normal click follows it.
        return true;
      }
    });
  }

  public DceStatsWidget(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Sets a callback that will be invoked when a user click on close button inside the stats widget.
   *
   * @param listener a reference to the callback that should be invoked.
   */
  public void setListener(StatsWidgetListener listener) {
    this.listener = listener;
  }

  /**
   * Configures the stats widget in a listening mode, forcing it to receive the
   * data from an underlying presenter and show them to end-users.
   *
   * @param dataProvider a data provider to configure the underlying presenter with.
   */
  public void startStatsListening(StatsProvider dataProvider) {
    // Stops any previous presenter first so two presenters never feed this view.
    stopStatsListening();

    presenter = new DceStatsPresenter(dataProvider);
    presenter.start();
    presenter.setView(this);
  }

  /**
   * Safe to call repeatedly; it does nothing when no presenter is set.
   */
  public void stopStatsListening() {
    if (presenter != null) {
      presenter.stop();
    }

    presenter = null;
  }

  @Override
  public void updateData(String data, String streamSessionId) {
    textView.setText(data);
    this.streamSessionId = streamSessionId;
  }

  public interface StatsWidgetListener {
    void onClose();
  }
}
