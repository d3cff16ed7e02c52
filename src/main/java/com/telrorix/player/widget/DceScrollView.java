/*
 * A ScrollView that adds no behaviour of its own: the constructors and the instance-state save and
 * restore overrides all pass straight to ScrollView, so scroll position handling stays with the
 * framework.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DceScrollView extends ScrollView {
  public DceScrollView(Context context) {
    super(context);
  }

  public DceScrollView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public DceScrollView(final Context context, final AttributeSet attrs, final int style) {
    super(context, attrs, style);
  }

  @Override
  public Parcelable onSaveInstanceState() {
    return super.onSaveInstanceState();
  }

  @Override
  public void onRestoreInstanceState(final Parcelable state) {
    super.onRestoreInstanceState(state);
  }
}
