/*
 * Static helpers that report device facts: free and total RAM, a JSON of build identifiers plus
 * the Bluetooth adapter name, and this app's label. Each method catches its own checked exception
 * and returns a fallback instead of throwing.
 */
package net.fennora.carman.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import net.fennora.carman.common.base.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoUtil {
    private final static String TAG = "AppInfoUtil";

    /**
     * Returns MemoryInfo.availMem, which is in bytes.
     */
    public static long getAvailRam(Context context) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        L.d(TAG, "getAvailRam: " + memoryInfo.availMem);
        return memoryInfo.availMem;
    }

    public static String getAvailRamStr(Context context) {
        long availRam = getAvailRam(context);
        // Formats with the application context rather than the context passed in.
        String result = Formatter.formatFileSize(MainApplication.getInstance(), availRam);
        L.d(TAG, "getAvailRamStr: " + result);
        return result;
    }

    /**
     * Returns the MemTotal value in kB, not bytes. For example, "MemTotal:  5832432 kB" splits
     * into fields[1] = "5832432", which gives 5832432. Returns 0 if the line is absent or the read
     * fails.
     */
    public static long getTotalRam() {
        String path = "/proc/meminfo";
        String memTotalKb = null;
        long totalRam = 0L;
        try {
            FileReader fileReader = new FileReader(path);
            BufferedReader br = new BufferedReader(fileReader, 4096);
            String line = br.readLine();
            while(line != null) {
                if(line.contains("MemTotal")){
                    String[] fields = line.split("\\s+");
                    if(fields.length >= 2) {
                        memTotalKb = fields[1];
                    }
                    // Stops at the first line that mentions MemTotal.
                    break;
                }
                line = br.readLine();
            }
            br.close();
            fileReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(memTotalKb != null) {
             totalRam = Long.parseLong(memTotalKb);
        }
        L.d(TAG, "getTotalRam: " + totalRam);
        return totalRam;
    }

    public static JSONObject getPhoneInfo() {
        JSONObject json = new JSONObject();
        String phoneName = BluetoothUtil.getBlueToothAdapterName();
        try {
            json.put("VERSION.MANUFACTURER", Build.MANUFACTURER);
            json.put("VERSION.BRAND", Build.BRAND);
            json.put("MODEL", Build.MODEL);
            json.put("VERSION.SDK_INT", Build.VERSION.SDK_INT);
            json.put("phoneName", phoneName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static CharSequence getSelfAppName(Context context){
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationInfo(context.getPackageName(), 0).loadLabel(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG,"getSelfAppName e = " + e);
            return null;
        }
    }

}
