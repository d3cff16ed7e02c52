/*
 * Draws a thin horizontal bar and lays one clickable circle child over it per annotation. Each
 * child's left edge sits at the annotation's position divided by length, times the view width.
 * setAnnotationPoints rebuilds the children, and onMeasure moves them again once the real width is
 * known, provided the child count still matches the list. A click clears the other selections,
 * marks the clicked child and reports its index to the listener. Only the two-argument constructor
 * sets the sizes and paints.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.telrorix.player.entity.Annotation;
import com.telrorix.video.R;

import java.util.List;

public class DceAnnotationsSeekbar extends AbsoluteLayout {

    /**
     * Bar thickness in dp, converted once in the constructor to barHeight in pixels.
     */
    public static final int DEFAULT_BAR_HEIGHT_DP = 2;

    private Paint backgroundPaint = new Paint();
    private Paint selectedPaint = new Paint();
    private Paint defaultPaint = new Paint();
    private List<Annotation> annotations;
    private long length;
    /**
     * Index of the last clicked child, or -1 after clearSelection.
     */
    private int selected;
    private AnnotationsListener listener;
    /**
     * The enabled size sets each circle's diameter, while the dragged size sets each child's width
     * and, times 3/2, its height.
     */
    private int scrubberEnabledSize;
    private int scrubberDisabledSize;
    private int scrubberDraggedSize;
    private int barHeight;

    public DceAnnotationsSeekbar(Context context) {
        super(context);
    }

    public DceAnnotationsSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A ViewGroup skips onDraw by default; clearing this flag lets onDraw paint the bar.
        this.setWillNotDraw(false);

        Resources res = context.getResources();

        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        // dpToPx rounds to the nearest pixel: at density 2.0, 12 dp gives 24.5, which the cast
        // truncates to 24 px.
        int defaultScrubberEnabledSize = dpToPx(displayMetrics, 12);
        int defaultScrubberDisabledSize = dpToPx(displayMetrics, 0);
        int defaultScrubberDraggedSize = dpToPx(displayMetrics, 16);

        if (attrs != null) {
            TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.DefaultTimeBar, 0, 0);

            try {
                scrubberEnabledSize =
                    a.getDimensionPixelSize(
                        R.styleable.DefaultTimeBar_scrubber_enabled_size,
                        defaultScrubberEnabledSize
                    );

                scrubberDisabledSize = a.getDimensionPixelSize(
                    R.styleable.DefaultTimeBar_scrubber_disabled_size,
                    defaultScrubberDisabledSize
                );

                scrubberDraggedSize = a.getDimensionPixelSize(
                    R.styleable.DefaultTimeBar_scrubber_dragged_size,
                    defaultScrubberDraggedSize
                );
            } finally {
                a.recycle();
            }
        } else {
            scrubberEnabledSize = defaultScrubberEnabledSize;
            scrubberDisabledSize = defaultScrubberDisabledSize;
            scrubberDraggedSize = defaultScrubberDraggedSize;
        }

        barHeight = dpToPx(displayMetrics, DEFAULT_BAR_HEIGHT_DP);

        selectedPaint.setColor(Color.WHITE);
        defaultPaint.setColor(Color.LTGRAY);
        backgroundPaint.setColor(Color.LTGRAY);

    }

    /**
     * Like the one-argument constructor, this skips all setup, so the sizes and barHeight stay 0
     * and the paints keep their defaults.
     */
    public DceAnnotationsSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int myMeasuredWidth = this.getMeasuredWidth();

        // Positions are recomputed here because setAnnotationPoints may run before measurement,
        // while the width is still 0 and every child lands at x = 0. With position 30000, length
        // 120000 and width 800, a child moves to floor(0.25 * 800) = 200.
        if (annotations != null && getChildCount() == annotations.size()) {
            for (int i = 0; i < annotations.size(); i++) {
                Annotation m = annotations.get(i);
                // A length of 0 makes the quotient infinite or NaN, which the int cast turns into
                // Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
                int l = (int) Math.floor(((double) m.getPosition() / (double) length) * (double) myMeasuredWidth);
                getChildAt(i).setLayoutParams(new LayoutParams(scrubberDraggedSize, scrubberDraggedSize * 3 / 2, l, 0));
            }
        }
    }

    /**
     * The list is kept by reference, so later changes to it are seen by the next onMeasure, which
     * repositions children only while the list size still equals the child count.
     */
    public void setAnnotationPoints(final List<Annotation> annotations, final long length) {
        this.annotations = annotations;
        this.length = length;
        // Children are removed before clearSelection runs, so it loops over nothing and only
        // resets selected to -1.
        removeAllViews();
        clearSelection();

        if (annotations != null) {
            int myMeasuredWidth = this.getMeasuredWidth();
            for (int i = 0; i < annotations.size(); i++) {
                Annotation m = annotations.get(i);
                int l = (int) Math.floor(((double) m.getPosition() / (double) length) * (double) myMeasuredWidth);
                // The loop index goes to createChild, so a click reports the annotation's place in
                // the list.
                addView(createChild(i), new LayoutParams(scrubberDraggedSize, scrubberDraggedSize * 3 / 2, l, 0));
            }
        }
    }

    private View createChild(final int position) {
        final View view = new View(getContext());
        view.setFocusable(true);
        view.setClickable(true);

        ShapeDrawable circle = new ShapeDrawable(
            new Shape() {
                @Override
                public void draw(Canvas canvas, Paint paint) {
                    // Drawn on each pass from the child's own bounds, with radius
                    // scrubberEnabledSize / 2 in integer pixels, and with the white paint only
                    // while the child is selected.
                    Rect rect = new Rect();
                    view.getDrawingRect(rect);
                    canvas.drawCircle(
                        rect.centerX(),
                        rect.centerY(),
                        scrubberEnabledSize / 2,
                        view.isSelected() ? selectedPaint : defaultPaint
                    );
                }
            }
        );

        view.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing first keeps at most one child selected.
                    clearSelection();
                    selected = position;
                    view.setSelected(true);
                    if (listener != null) {
                        listener.onAnnotationSelected(position, view);
                    }
                }
            }
        );

        view.setBackground(circle);

        // For index 3 the suffix is _03; indexes of 100 and above get three digits.
        view.setContentDescription(
            getResources().getString(R.string.annotation_button) + String.format("_%02d", position)
        );
        // annotations enumerated from 00

        return view;
    }

    public void setAnnotationsListener(AnnotationsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        drawTimeBar(canvas);
        canvas.restore();
    }

    public void clearSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }

        selected = -1;
    }

    private void drawTimeBar(Canvas canvas) {
        // Center the bar vertically, or pin it to the top when the view is not taller than the bar
        int progressBottom = getHeight() > barHeight ? (getHeight() - barHeight) / 2 : 0;
        // Despite the names, progressBottom is the upper edge and progressTop the lower one, since
        // y grows downward: a height of 40 with a 4 px bar spans 18 to 22.
        int progressTop = progressBottom + barHeight;

        canvas.drawRect(0, progressBottom, getWidth() - 1, progressTop, backgroundPaint);
    }

    /**
     * Converts a density-independent pixels value to pixel value.
     */
    private static int dpToPx(DisplayMetrics displayMetrics, int dps) {
        return (int) (dps * displayMetrics.density + 0.5f);
    }

    /**
     * Receives the clicked annotation's list index and its circle view.
     */
    public interface AnnotationsListener {
        void onAnnotationSelected(int index, View view);
    }

}
