/*
 * Shows a popup with a thumbnail, title and elapsed time above the marker picked on an annotation
 * seek bar, centred on that marker and kept inside this widget's width. The bar reports a
 * selection by index. The widget stores that index in `position`, fills the views from the list
 * given to setAnnotations, and then places the popup in a posted runnable. onLayout places it
 * again on every later layout pass while a selection exists. Tapping the image reports the
 * annotation's time and clears the selection. Tapping the container while something is selected
 * cancels the selection and reports that the popup was hidden.
 */
package com.telrorix.player.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrorix.player.common.Logger;
import com.telrorix.player.common.Utils;
import com.telrorix.player.entity.Annotation;
import com.telrorix.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class DceAnnotationsWidget extends LinearLayout {

    private View container;
    private View imageContainer;
    private TextView annotationTime;
    private TextView annotationTitle;
    private SimpleDraweeView image;
    private DceAnnotationsSeekbar dceAnnotationsBar;
    /**
     * Index of the selected annotation, used both in the annotations list and in the bar's
     * children; -1 means nothing is selected.
     */
    private int position = -1;
    private Listener listener;
    private View.OnClickListener containerListener;
    private List<Annotation> annotations;

    /**
     * Does not inflate the layout, so every view field stays null with this constructor.
     */
    public DceAnnotationsWidget(Context context) {
        super(context);
    }

    public DceAnnotationsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.dce_player_annotations_bar, this);
        container = findViewById(R.id.dce_annotations_container);
        imageContainer = findViewById(R.id.dce_annotation_image_container);
        annotationTime = findViewById(R.id.dce_annotation_time);
        annotationTitle = findViewById(R.id.dce_annotation_title);
        image = findViewById(R.id.dce_annotation_image);
        dceAnnotationsBar = findViewById(R.id.dce_annotations_bar);

        // The popup parts stay hidden until the bar reports a selection.
        imageContainer.setVisibility(View.INVISIBLE);
        annotationTime.setVisibility(View.INVISIBLE);
        containerListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelSelection();
                if (listener != null) {
                    listener.onAnnotationHidden();
                }
            }
        };
        container.setOnClickListener(containerListener);
        // Must come after setOnClickListener, which makes the container clickable; with no
        // selection, the container then passes taps on to other views.
        setPosition(-1);
        imageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The index is copied before setPosition(-1) resets it, so the listener still gets
                // the tapped annotation's time; for example, selection 2 reports
                // annotations.get(2).getPosition().
                int tempPosition = position;
                imageContainer.setVisibility(INVISIBLE);
                annotationTime.setVisibility(INVISIBLE);
                setPosition(-1);
                dceAnnotationsBar.clearSelection();
                if (listener != null) {
                    listener.onAnnotationSelected(annotations.get(tempPosition).getPosition());
                }
            }
        });
        dceAnnotationsBar.setAnnotationsListener(new DceAnnotationsSeekbar.AnnotationsListener() {
            @Override
            public void onAnnotationSelected(final int position, final View view) {
                setPosition(position);
                // formatElapsedTime reads its argument as seconds, so a position of 125 is shown
                // as "02:05".
                annotationTime.setText(DateUtils.formatElapsedTime(annotations.get(position).getPosition()));
                annotationTitle.setText(annotations.get(position).getName());
                image.setImageURI(createAnnotationImageUrl(annotations.get(position).getThumbnailUrl()));

                // Posting defers placement until after pending layout, so the measured widths used
                // for centring match the new title and image; the listener hears onAnnotationShown
                // only once the popup is visible.
                post(new Runnable() {
                    @Override
                    public void run() {
                        layoutAnnotationViews(view);
                        if (listener != null) {
                            listener.onAnnotationShown();
                        }
                    }
                });
            }
        });
    }

    public DceAnnotationsWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The container is clickable only while an annotation is selected, so it catches taps only
     * while a popup is showing.
     */
    private void setPosition(int position) {
        this.position = position;
        container.setClickable(position >= 0);
    }

    /**
     * Asks for an image half the larger screen side; on a 1920 by 1080 screen that is 960.
     */
    private String createAnnotationImageUrl(final String uri) {
        int size = Math.max(Utils.getScreenHeight(), Utils.getScreenWidth()) / 2;
        return Utils.modifyImageUrl(uri, size);
    }

    /**
     * Centres each popup part on the marker and clamps it to this widget's width. With a width of
     * 1000 and an image box of 300: a marker at 100 gives x = -50, clamped to 0; a marker at 950
     * gives x = 800, and since 800 + 300 > 1000, x becomes 700.
     */
    private void layoutAnnotationViews(View view) {
        int coordinates = getCoordinates(view);
        int x = coordinates - imageContainer.getMeasuredWidth() / 2;
        if (x < 0) {
            x = 0;
        } else if (x + imageContainer.getMeasuredWidth() > getMeasuredWidth()) {
            x = getMeasuredWidth() - imageContainer.getMeasuredWidth();
        }
        imageContainer.setX(x);
        x = coordinates - annotationTime.getMeasuredWidth() / 2;
        if (x < 0) {
            x = 0;
        } else if (x + annotationTime.getMeasuredWidth() > getMeasuredWidth()) {
            x = getMeasuredWidth() - annotationTime.getMeasuredWidth();
        }
        annotationTime.setX(x);
        annotationTime.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Skips placement when nothing is selected or when the index is not a child of the bar,
        // for example while the bar's markers are being rebuilt.
        if (position < 0 || position >= dceAnnotationsBar.getChildCount()) {
            return;
        }
        layoutAnnotationViews(dceAnnotationsBar.getChildAt(position));
    }

    public void setAnnotationsListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clears the selection and hides the popup before the bar gets the new points, because an old
     * index may not match the new list.
     */
    public void setAnnotations(List<Annotation> annotations, long duration) {
        this.annotations = annotations;
        setPosition(-1);
        annotationTime.setVisibility(INVISIBLE);
        imageContainer.setVisibility(INVISIBLE);
        dceAnnotationsBar.setAnnotationPoints(annotations, duration);
    }

    /**
     * Unlike a tap on the container, this does not call the listener's onAnnotationHidden.
     */
    public void cancelSelection() {
        imageContainer.setVisibility(INVISIBLE);
        annotationTime.setVisibility(INVISIBLE);
        setPosition(-1);
        dceAnnotationsBar.clearSelection();
    }

    /**
     * Maps the marker's drawing rectangle into this widget's coordinates and returns its
     * horizontal centre; the view must be a descendant of this widget.
     */
    private int getCoordinates(View view) {
        Rect offsetViewBounds = new Rect();
        view.getDrawingRect(offsetViewBounds);
        offsetDescendantRectToMyCoords(view, offsetViewBounds);
        int relativeLeft = offsetViewBounds.centerX();
        Logger.d("TEST", "getCoordinates() relativeLeft=" + relativeLeft);
        return relativeLeft;
    }

    public interface Listener {
        /**
         * Receives the annotation's time value, not its index in the list.
         */
        void onAnnotationSelected(long position);
        void onAnnotationShown();
        void onAnnotationHidden();
    }

    /**
     * Returns the selected index, or -1 when nothing is selected.
     */
    public int getSelectedAnnotation() {
        return position;
    }

    public boolean hasAnnotations() {
        return annotations != null && !annotations.isEmpty();
    }
}
