/*
 * Draws the twin-space card from three flags (installed, running, launching) and forwards button
 * and row taps to one listener. Setters and power-on hooks only change the flags and call refresh,
 * which derives every button's visibility, the power-on button's enabled state, the app list's
 * visibility and the status text. Each tap checks the listener when it happens, so one set after
 * construction still gets later clicks.
 */
package com.pelriria.sqzx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelriria.sqzx.R;

import net.fennora.carman.ec.twinspace.TwinSpaceApp;

import java.util.List;

/**
 * Twin-space card. Without a ROM it offers the download; with one it offers power-on, uninstall
 * and clear-cache, and while running lists the apps (name and status; a tap goes to the
 * listener). Clicks are dropped while no listener is set.
 */
public class TwinSpaceView extends FrameLayout {
    private final TextView vStatus;
    private final Button vDownload;
    private final Button vPowerOn;
    private final Button vUninstall;
    private final Button vClearCache;
    private final LinearLayout vApps;
    private OnActionListener mListener;
    private boolean mInstalled;
    /**
     * A removed ROM clears the other two flags, and no method here leaves launching and running
     * both set.
     */
    private boolean mRunning;
    private boolean mLaunching;

    public TwinSpaceView(@NonNull Context context) {
        this(context, null);
    }

    public TwinSpaceView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinSpaceView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_twin_space, this);
        vStatus = findViewById(R.id.tv_twin_space_status);
        vDownload = findViewById(R.id.btn_download);
        vPowerOn = findViewById(R.id.btn_power_on);
        vUninstall = findViewById(R.id.btn_uninstall);
        vClearCache = findViewById(R.id.btn_clear_cache);
        vApps = findViewById(R.id.ll_apps);
        vDownload.setOnClickListener(v -> {
            if (mListener != null) mListener.onDownloadClick();
        });
        vPowerOn.setOnClickListener(v -> {
            if (mListener != null) mListener.onPowerOnClick();
        });
        vUninstall.setOnClickListener(v -> {
            if (mListener != null) mListener.onUninstallTwinSpaceClick();
        });
        vClearCache.setOnClickListener(v -> {
            if (mListener != null) mListener.onClearCache();
        });
        // With all flags false the card starts as not installed: only the download button shows.
        refresh();
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public void setRomInstall(boolean installed) {
        mInstalled = installed;
        // Without a ROM the space can be neither running nor launching, so both flags drop too.
        if (!installed) mRunning = mLaunching = false;
        refresh();
    }

    public void setTwinSpaceRunning(boolean running) {
        mRunning = running;
        // A running report ends any launch: false after onPowerOnStart brings back an enabled
        // power-on button.
        mLaunching = false;
        refresh();
    }

    /** Powering on: the ROM is installed and the space is launching. */
    public void onPowerOnStart() {
        mInstalled = mLaunching = true;
        mRunning = false;
        refresh();
    }

    public void onPowerOnComplete() {
        mInstalled = mRunning = true;
        mLaunching = false;
        refresh();
    }

    /** Shows the whole list, one row per app: name and status. */
    public void setAppList(List<TwinSpaceApp> list) {
        vApps.removeAllViews();
        // Null just empties the list.
        if (list == null) return;
        for (TwinSpaceApp app : list) {
            TextView row = new TextView(getContext());
            // Rows keep their content while the space is stopped; refresh only hides the whole
            // list.
            row.setText(app.getAppName() + "  " + statusText(app));
            row.setPadding(0, 12, 0, 12);
            row.setOnClickListener(v -> {
                if (mListener != null) mListener.onItemClick(app);
            });
            vApps.addView(row);
        }
    }

    private void refresh() {
        vDownload.setVisibility(mInstalled ? GONE : VISIBLE);
        vPowerOn.setVisibility(mInstalled ? VISIBLE : GONE);
        vUninstall.setVisibility(mInstalled ? VISIBLE : GONE);
        vClearCache.setVisibility(mInstalled ? VISIBLE : GONE);
        // Worked case: after onPowerOnStart the power-on button is visible but disabled and the
        // list hidden; after onPowerOnComplete it stays disabled and the list shows.
        vPowerOn.setEnabled(!mRunning && !mLaunching);
        vApps.setVisibility(mRunning ? VISIBLE : GONE);
        // Precedence: not installed first, then running, then launching, else the stopped text.
        vStatus.setText(!mInstalled ? "未安装" : mRunning ? "运行中" : mLaunching ? "启动中" : "未启动");
    }

    private static String statusText(TwinSpaceApp app) {
        switch (app.getStatus()) {
            case INSTALL_ED:
                return "已安装";
            case INSTALL_ED_HAS_UPDATE:
                return "可更新";
            case UN_INSTALL:
                return "未安装";
            case UN_INSTALL_ON_PHONE:
                return "手机未安装";
            case DOWNLOADING:
                // Download and pause texts append the app's progress as a percent.
                return "下载中 " + app.getProgress() + "%";
            case PAUSED:
                return "已暂停 " + app.getProgress() + "%";
            case INSTALLING:
                return "安装中";
            case UNINSTALLING:
                return "卸载中";
            default:
                // Any other status shows its own string form.
                return String.valueOf(app.getStatus());
        }
    }

    public interface OnActionListener {
        void onDownloadClick();

        void onPowerOnClick();

        void onUninstallTwinSpaceClick();

        void onItemClick(TwinSpaceApp app);

        void onClearCache();
    }
}
