/*
 * Connects to a head unit from a URL that must carry a name or mac query parameter, and reports
 * progress to an OnQrConnectResultListener. connect reads the parameters and fails at once with
 * ERR_URL when neither is present. Otherwise it may put up a loading dialog, calls onStart, and
 * hands the name and mac to PXCService as a P2P connect. The service's callbacks are forwarded to
 * the listener, and the loading dialog is closed on success or error.
 */
package net.fennora.carman.common.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.sdk_communication.PXCService;
import net.fennora.carman.utils.L;

/**
 * Connects to the head unit named by a QR / typed URL
 * (…?modelid=…&amp;action=…&amp;ssid=…&amp;pwd=…&amp;auth=…&amp;mac=…&amp;name=…): the head unit must
 * answer with that name or mac. Connect type 3 (P2P).
 */
public class WifiDirectConnectHelper {
    private static final String TAG = "WifiDirectConnectHelper";
    /**
     * Connect type passed to PXCService.connect for every connection made here.
     */
    public static final int CONNECT_TYPE_P2P = 3;
    /**
     * Error code given to onError when the URL is empty or names no device.
     */
    public static final int ERR_URL = -1;

    public interface OnQrConnectResultListener {
        void onError(int code, String message);

        void onStart();

        void onFindDevice(String deviceName);

        void onConnectSuccess();

        boolean showPairDialog();

        boolean showLoadingDialog();
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile WifiDirectConnectHelper sInstance;

    public static WifiDirectConnectHelper getInstance(Context ctx) {
        if (sInstance == null) {
            synchronized (WifiDirectConnectHelper.class) {
                if (sInstance == null) sInstance = new WifiDirectConnectHelper();
            }
        }
        return sInstance;
    }

    public void onResume() {
        L.d(TAG, "onResume");
    }

    /** Listener calls come on the main thread. */
    public void connect(String url, OnQrConnectResultListener listener, int timeoutMs) {
        // An empty url gives a null uri, so both the name and the mac stay null.
        Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        String name = uri == null || uri.isOpaque() ? null : uri.getQueryParameter("name");
        String mac = uri == null || uri.isOpaque() ? null : uri.getQueryParameter("mac");
        // Either field is enough: with name "A" and no mac, the connect goes ahead with a null
        // mac.
        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(mac)) {
            L.d(TAG, "connect: no device in url " + url);
            listener.onError(ERR_URL, TextUtils.isEmpty(url) ? "url is empty" : "no device in url");
            return;
        }
        // uri cannot be null here, because a name or mac was read from it.
        L.d(TAG, "connect name=" + name + " mac=" + mac + " ssid=" + uri.getQueryParameter("ssid")
                + " modelid=" + uri.getQueryParameter("modelid") + " action=" + uri.getQueryParameter("action"));
        // Null when the listener declines the dialog or when no activity is on top.
        AlertDialog loading = listener.showLoadingDialog() ? showLoading() : null;
        listener.onStart();
        // onFound leaves the loading dialog up; only onSuccess and onError close it.
        PXCService.getInstance(null).connect(CONNECT_TYPE_P2P, name, mac, timeoutMs, new PXCService.ConnectListener() {
            @Override
            public void onFound(String deviceName) {
                listener.onFindDevice(deviceName);
            }

            @Override
            public void onSuccess() {
                if (loading != null) loading.dismiss();
                listener.onConnectSuccess();
            }

            @Override
            public void onError(int code, String message) {
                if (loading != null) loading.dismiss();
                listener.onError(code, message);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so it stays until the connect succeeds or fails.
     */
    private static AlertDialog showLoading() {
        Activity top = ActivityStackManager.getInstance().getTopActivity();
        if (top == null) return null;
        AlertDialog dialog = new AlertDialog.Builder(top).setMessage("正在连接车机...").setCancelable(false).create();
        dialog.show();
        return dialog;
    }
}
