/*
 * Shows one line of navigation text and offers start and stop buttons whose clicks go to a single
 * listener. setGeoInfo replaces the text directly. The buttons use OnSingleClickListener,
 * overriding onSingleClick instead of onClick, and each checks for a listener at click time.
 */
package com.pelriria.sqzx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelriria.sqzx.R;

import net.fennora.carman.common.view.OnSingleClickListener;

public class NaviInfoView extends FrameLayout {

    private TextView vNaviInfo;
    private OnActionListener mListener;

    public NaviInfoView(@NonNull Context context) {
        this(context, null);
    }

    public NaviInfoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NaviInfoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_navi_info, this);
        vNaviInfo = findViewById(R.id.tv_navi_info);
        View btnStartNavi = findViewById(R.id.btn_start_navi);
        btnStartNavi.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    // The start button maps to onPlanRouteClick and passes no destination or text,
                    // so the host decides what planning a route involves.
                    mListener.onPlanRouteClick();
                }
            }
        });

        View btnStopNavi = findViewById(R.id.btn_stop_navi);
        btnStopNavi.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (mListener != null) {
                    mListener.onStopNaviClick();
                }
            }
        });
    }

    /**
     * The string is shown as given; null or empty leaves the label blank.
     */
    public void setGeoInfo(String naviInfo) {
        vNaviInfo.setText(naviInfo);
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public interface OnActionListener {
        void onPlanRouteClick();
        void onStopNaviClick();
    }
}
