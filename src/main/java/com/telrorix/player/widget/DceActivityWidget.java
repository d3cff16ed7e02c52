/*
 * Shows an image that runs the progress_anim animation in stepped frames. When built with
 * attributes, it reads the frame count and duration from XML, defaulting to 30 and 1500 ms, and
 * starts at once. The one-argument constructor starts nothing and leaves the animation null until
 * setAnimation(int, int) is called. setVisibility then restarts or clears the stored animation.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.telrorix.video.R;

public class DceActivityWidget extends AppCompatImageView {

    private Animation animation;

    public DceActivityWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAnimation(attrs);
    }

    public DceActivityWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAnimation(attrs);
    }

    public DceActivityWidget(Context context) {
        super(context);
    }

    private void setAnimation(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.DceActivityWidget);

        int frames = a.getInt(R.styleable.DceActivityWidget_frameCount, 30);
        int duration = a.getInt(R.styleable.DceActivityWidget_duration, 1500);

        // Recycle only after both values are read, because the TypedArray is unusable afterwards.
        a.recycle();

        setAnimation(frames, duration);
    }

    public void setAnimation(final int frames, final int duration) {
        Animation ra = AnimationUtils.loadAnimation(getContext(), R.anim.progress_anim);
        ra.setDuration(duration);
        ra.setRepeatMode(Animation.RESTART);
        // Step the animation in discrete frames
        ra.setInterpolator(new Interpolator() {

            @Override
            public float getInterpolation(float input) {
                // Quantizes progress into frames equal steps: with 30 frames, inputs 0.50 and 0.51
                // both give floor(15.0 or 15.3) / 30 = 0.5, so the image holds each step for a
                // thirtieth of the duration.
                return (float) Math.floor(input * frames) / frames;
            }
        });

        this.animation = ra;

        startAnimation(ra);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Any visibility other than VISIBLE, or a widget that never got an animation, clears it,
        // so a hidden widget runs no animation.
        if (visibility == VISIBLE && animation != null)
            startAnimation(animation);
        else {
            clearAnimation();
        }
    }
}
