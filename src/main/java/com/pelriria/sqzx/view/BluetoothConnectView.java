/*
 * Inflates a layout holding one button into this frame and forwards that button's clicks to a
 * single registered listener as onConnectedClick. The handler reads the listener field on each
 * click, so clicks are dropped until setOnActionListener is called, or after it is called with
 * null.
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

public class BluetoothConnectView extends FrameLayout {
    /**
     * Read on every click, so replacing the listener takes effect on the next click without
     * rebinding the button.
     */
    private OnActionListener mListener;
    public BluetoothConnectView(@NonNull Context context) {
        this(context, null);
    }

    public BluetoothConnectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BluetoothConnectView(@NonNull Context context,
                                @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_bluetooth_connect, this);

        Button btnStartBuildNet = findViewById(R.id.btn_start_build_net);
        btnStartBuildNet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onConnectedClick();
                }
            }
        });
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public interface OnActionListener {
        void onConnectedClick();
    }
}
