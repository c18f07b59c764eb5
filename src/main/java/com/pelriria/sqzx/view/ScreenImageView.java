/*
 * Wraps a single button from its layout and forwards its taps to one listener as
 * onScreenImageClick. The button is kept in a field, but no other method touches it. Clicks are
 * dropped while no listener is set because the field is checked on each tap.
 */
package com.pelriria.sqzx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelriria.sqzx.R;

public class ScreenImageView extends FrameLayout {
    private Button vScreenImage;
    private OnActionListener mListener;

    public ScreenImageView(@NonNull Context context) {
        this(context, null);
    }

    public ScreenImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_screen_image, this);
        vScreenImage = findViewById(R.id.btn_screen_image);
        vScreenImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onScreenImageClick();
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null stops the button's callback.
     */
    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public interface OnActionListener {
        void onScreenImageClick();
    }
}
