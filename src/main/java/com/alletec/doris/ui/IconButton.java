/*
 * Focusable labelled icon button built from an inflated layout. Label and icons come from XML
 * attributes or from the setters. Focus changes switch the label between black and white and swap
 * between the normal and focused icon. Child views are blocked from focus, so the whole layout
 * acts as one focus target.
 */
package com.alletec.doris.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alletec.doris.ui.databinding.IconButtonBinding;

public class IconButton extends ConstraintLayout {
    private String label;
    /**
     * Both icons stay null when neither the attributes nor the setters supply them; updateIcon
     * then clears the image.
     */
    private Drawable icon;
    private Drawable focusedIcon;
    private IconButtonBinding binding;
    /**
     * Invoked only after the constructor has set the binding, since the constructor registers it
     * last.
     */
    private View.OnFocusChangeListener iconButtonFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                binding.labelTextView.setTextColor(getResources().getColor(R.color.black));
            } else {
                binding.labelTextView.setTextColor(getResources().getColor(R.color.white));
            }

            // isFocused must be updated before updateIcon, which reads it to choose the drawable.
            isFocused = hasFocus;
            updateIcon();
        }
    };
    private boolean isFocused = false;

    public IconButton(@NonNull Context context) {
        this(context, null);
    }

    public IconButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * defStyleRes is used only when reading the attributes and is not passed to the
     * ConstraintLayout constructor.
     */
    public IconButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);

        // Views created in code have no attrs, so label and icons stay null until the setters run.
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.IconButton, defStyleAttr, defStyleRes);

            try {
                label = typedArray.getString(R.styleable.IconButton_button_label);
                icon = typedArray.getDrawable(R.styleable.IconButton_button_icon);
                focusedIcon = typedArray.getDrawable(R.styleable.IconButton_focused_button_icon);
            } finally {
                // Recycled in finally so the TypedArray is released even if reading an attribute
                // throws.
                typedArray.recycle();
            }
        }
        
        // Must come before updateLabel and updateIcon, which dereference the binding; the layout
        // is attached to this view.
        binding = IconButtonBinding.inflate(LayoutInflater.from(context), this, true);

        // Children can never take focus, so focus and focus-change events land on this layout
        // itself.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setFocusableInTouchMode(true);
        setFocusable(true);
        setOnFocusChangeListener(iconButtonFocusChangeListener);

        updateLabel();
        updateIcon();
    }

    public void setLabel(String label) {
        this.label = label;
        updateLabel();
    }

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
        updateIcon();
    }

    public void setFocusedIcon(Drawable drawable) {
        this.focusedIcon = drawable;
        updateIcon();
    }

    private void updateLabel() {
        binding.labelTextView.setText(this.label);
    }

    private void updateIcon() {
        // A focused button with no focused icon shows no image, because a null focusedIcon is set
        // as is.
        if (isFocused) {
            binding.iconImageView.setImageDrawable(focusedIcon);
        } else {
            binding.iconImageView.setImageDrawable(icon);
        }
    }
}
