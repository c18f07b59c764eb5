/*
 * Static helpers that read or change the device's radios and overlay permission, and that stream
 * phone signal levels to EcManager. The Wi-Fi, NFC and Bluetooth checks each get their system
 * service from the application context and report false when that service or its adapter is
 * absent. Signal listening keeps one static listener for the running API level:
 * startPhoneSignalListen creates and registers it, and stopPhoneSignalListen unregisters and
 * clears that same instance. formatFileSize stands apart and turns a byte count into a short text
 * with a unit.
 */
package com.pelriria.sqzx;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.Locale;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.utils.L;

public class EcUtils {

    private static final String TAG = "EcUtils";
    /**
     * At most one of these is set, chosen by API level; it stays non-null from start until stop,
     * so stop can unregister the exact object that was registered.
     */
    private static MyPhoneStateListener mPhoneStateListener;
    private static MyTelephonyCallback mTelephonyCallback;

    /**
     * Returns false for a null activity or a missing Wi-Fi service, otherwise the manager's
     * current state.
     */
    public static boolean isWifiEnabled(Activity activity) {
        boolean wifiEnabled = false;
        if(activity != null) {
            WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiEnabled = wm.isWifiEnabled();
            }
        }
        return wifiEnabled;
    }

    /**
     * The boolean from WifiManager is only logged, so callers get no result; a null activity is
     * ignored.
     */
    public static void setWifiEnabled(Activity activity, boolean enabled) {
        if(activity != null) {
            WifiManager wm = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                boolean result = wm.setWifiEnabled(enabled);
                Log.d(TAG, String.format("setWifiEnabled(%s) result:%s", enabled, result));
            }
        }
    }

    /**
     * True only when an NFC adapter exists and is switched on, so a device without NFC gives
     * false.
     */
    public static boolean isNFCEnabled(Activity activity) {
        boolean nfcEnabled = false;
        NfcManager nfcManager = (NfcManager) activity.getApplicationContext().getSystemService(Context.NFC_SERVICE);
        if (nfcManager != null) {
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            nfcEnabled = nfcAdapter != null && nfcAdapter.isEnabled();
        }
        return nfcEnabled;
    }

    public static void setNFCEnabled(Activity activity, boolean enabled) {
    }

    /**
     * Follows the NFC check: false when the Bluetooth service or its adapter is missing, or when
     * the adapter is off.
     */
    public static boolean isBluetoothEnabled(Activity activity) {
        boolean bluetoothEnabled = false;
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager != null) {
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            bluetoothEnabled = adapter != null && adapter.isEnabled();
        }
        return bluetoothEnabled;
    }


    /**
     * Enabling goes through the system prompt, so the adapter turns on only if the user accepts,
     * and this call returns before that happens.
     */
    public static void setBluetoothEnabled(Activity activity, boolean enabled) {
        // On API 31+ both the enable prompt and disabling need BLUETOOTH_CONNECT. Without it this
        // returns silently and shows no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return ;
        }
        if(enabled) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(enableBtIntent);
        } else {
            // Disabling calls the adapter directly and does not ask the user. Without an adapter
            // it does nothing.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) adapter.disable();
        }
    }

    /**
     * Opens the screen where the user grants drawing over other apps: the overlay screen from API
     * 23, the app details screen before that. The package: URI points either screen at this app.
     * The intent is started only if some activity resolves it, and any exception is logged instead
     * of thrown.
     */
    public static void requestOverlay(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            }
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                L.e(TAG, "Overlay setting activity not found!!!");
            }
        } catch (Exception e) {
            L.e(TAG, e.getMessage());
        }
    }

    /**
     * From API 23 the platform check answers directly. Before that it asks AppOpsManager whether
     * the system alert window op is allowed for this package and the UID Binder reports as
     * calling; a missing AppOpsManager counts as not allowed.
     */
    public static boolean canDrawOverlays(Context context) {
        Context appContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(appContext);
        }
        AppOpsManager appOpsManager = (AppOpsManager) appContext.getSystemService(Context.APP_OPS_SERVICE);
        return appOpsManager != null && appOpsManager.checkOp("android:system_alert_window", Binder.getCallingUid(),
                appContext.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The work runs through CBThreadPoolExecutor.runOnMainThread. From API 31 a TelephonyCallback
     * is delivered on the context's main executor, and before that a PhoneStateListener listens
     * for LISTEN_SIGNAL_STRENGTHS. Each listener is created only while its field is null and is
     * kept there for stop to find; without a TelephonyManager nothing is registered.
     */
    public static void startPhoneSignalListen(Context context) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (mTelephonyCallback == null) {
                    mTelephonyCallback = new MyTelephonyCallback();
                }
                telephonyManager.registerTelephonyCallback(context.getMainExecutor(), mTelephonyCallback);
            } else {
                if (mPhoneStateListener == null) {
                    mPhoneStateListener = new MyPhoneStateListener();
                }
                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
            L.d(TAG, "startListener");
        });
    }

    private static final class MyTelephonyCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // getLevel gives the 0–4 bucket, which is passed unchanged to EcManager.
            int level = signalStrength.getLevel();
            L.d(TAG, "MyTelephonyCallback level:" + level + ", signalStrength:" + signalStrength);
            EcManager.getManager().sendPhoneSignal(level, 4);
        }
    }

    private static final class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            int level;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                level = signalStrength.getLevel();
                L.d(TAG, "MyPhoneStateListener VERSION_CODES.M level:" + level + ", signalStrength:" + signalStrength);
            } else {
                // Before API 23 this is the raw GSM value (0–31, 99 unknown), mapped here to the
                // 0–4 level as the later getLevel() does.
                int asu = signalStrength.getGsmSignalStrength();
                // Example: asu 10 is not 2 or less, not 99 and below 12 but at least 8, so level
                // 3; asu 99 gives 0 and asu 12 or more gives 4.
                level = asu <= 2 || asu == 99 ? 0 : asu >= 12 ? 4 : asu >= 8 ? 3 : asu >= 5 ? 2 : 1;
                L.d(TAG, "MyPhoneStateListener level:" + level + ", signalStrength:" + signalStrength);
            }
            EcManager.getManager().sendPhoneSignal(level, 4);
        }
    }

    /**
     * Unregisters on the same path that start chose by API level, then clears the field so the
     * next start builds a new listener; if nothing was registered it only logs.
     */
    public static void stopPhoneSignalListen(Context context) {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (mTelephonyCallback != null) {
                    telephonyManager.unregisterTelephonyCallback(mTelephonyCallback);
                    mTelephonyCallback = null;
                }
            } else {
                if (mPhoneStateListener != null) {
                    telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                    mPhoneStateListener = null;
                }
            }
            L.d(TAG, "stopListen");
        });
    }

    /**
     * Divides by 1024 while the value is still above 1024, stopping at PB, then prints values
     * below 100 with two decimals and larger ones with none. Example: 1536 becomes 1.5 with unit
     * KB, giving "1.50KB", while exactly 1024 is not above 1024 and stays "1024B". A null context
     * returns an empty string.
     */
    public static String formatFileSize(Context context, long size) {
        if (context == null) {
            return "";
        }

        Locale locale = Locale.getDefault();

        String fileSizeStr = "";
        //定义size单位
        String fileSizeUnit = "B";
        float flFileSize = size;

        if (flFileSize > 1024) {
            flFileSize /= 1024;
            fileSizeUnit = "KB";
        }
        if (flFileSize > 1024) {
            flFileSize /= 1024;
            fileSizeUnit = "MB";
        }
        if (flFileSize > 1024) {
            flFileSize /= 1024;
            fileSizeUnit = "GB";
        }
        if (flFileSize > 1024) {
            flFileSize /= 1024;
            fileSizeUnit = "TB";
        }
        if (flFileSize > 1024) {
            flFileSize /= 1024;
            fileSizeUnit = "PB";
        }
        String fileSizeFormat = "%.0f";
        if (flFileSize < 1) {
            fileSizeFormat = "%.2f";
        } else if (flFileSize < 10) {
            fileSizeFormat = "%.2f";
        } else if (flFileSize < 100) {
            fileSizeFormat = "%.2f";
        }
        // Only the number is formatted with the default locale, so its decimal separator follows
        // device settings; the unit follows with no space.
        fileSizeStr = String.format(locale, fileSizeFormat, flFileSize);
        return String.format("%s%s", fileSizeStr, fileSizeUnit);
    }
}
