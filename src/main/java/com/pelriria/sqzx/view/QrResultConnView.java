/*
 * Offers a text field for a connection address and four buttons, each wired to one listener
 * method: connect with the entered address, start a scan, open settings, or open another screen.
 * setConnectUrl fills the field from code, and the field's text is read only when the connect
 * button is tapped.
 */
package com.pelriria.sqzx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelriria.sqzx.R;

public class QrResultConnView extends FrameLayout {
    /**
     * Read at tap time, so the callback gets whatever the field holds at that moment, including
     * text typed after setConnectUrl.
     */
    private TextView vConnectUrl;
    private OnActionListener mListener;

    public QrResultConnView(@NonNull Context context) {
        this(context, null);
    }

    public QrResultConnView(@NonNull Context context, @androidx.annotation.Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QrResultConnView(@NonNull Context context, @androidx.annotation.Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_qr_result, this);
        vConnectUrl = findViewById(R.id.et_start_connect);

        View btnStartConnect = findViewById(R.id.btn_start_connect);
        btnStartConnect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The text is passed as is, with no trimming or empty check, so the listener
                    // has to handle an empty string.
                    mListener.onStartConnectUrlClick(vConnectUrl.getText().toString());
                }
            }
        });

        View btnStartScan = findViewById(R.id.btn_start_scan);
        btnStartScan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onStartScanClick();
                }
            }
        });

        View btnToSetting = findViewById(R.id.btn_to_setting);
        btnToSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Both navigation buttons carry no data; the host decides which screens they
                    // open.
                    mListener.onToEcSettingClick();
                }
            }
        });

        View btnToEcActivity = findViewById(R.id.btn_to_ec_activity);
        btnToEcActivity.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onToEcActivityClick();
                }
            }
        });
    }

    /**
     * Replaces the field's whole content; a later connect tap sends this value unless the user
     * changes it first.
     */
    public void setConnectUrl(String connectUrl) {
        this.vConnectUrl.setText(connectUrl);
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public interface OnActionListener {
        void onStartScanClick();
        void onStartConnectUrlClick(String connectUrl);
        void onToEcActivityClick();
        void onToEcSettingClick();
    }
}
