/*
 * Runs a setup chain that ends by handing off to EcActivity: a guide fragment on first launch,
 * then runtime permissions, Bluetooth enabling, the call screening role and the battery
 * optimization exemption. Each step that opens a system screen waits for onActivityResult, where
 * the request code picks the next step, and no step's outcome stops the chain. The first-launch
 * flag is kept under GUIDE_SHOWED in the "preferences" SharedPreferences and only the guide's
 * start button sets it.
 */
package com.pelriria.sqzx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.EcActivity;
import net.fennora.carman.utils.L;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "MainActivity";

    /**
     * Built once at class load from the running API level: the two location permissions and camera
     * always, plus BLUETOOTH_CONNECT and BLUETOOTH_SCAN from API 31.
     */
    private static final List<String> PERMISSION;
    /**
     * Created on the first permission request and kept so onRequestPermissionsResult can pass
     * results to it.
     */
    private DangerPermissionManager mDangerPermissionManager;

    static {
        PERMISSION = new ArrayList<>();
        PERMISSION.add(Manifest.permission.ACCESS_FINE_LOCATION);
        PERMISSION.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        PERMISSION.add(Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PERMISSION.add(Manifest.permission.BLUETOOTH_CONNECT);
            PERMISSION.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        // NEARBY_WIFI_DEVICES exists only from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PERMISSION.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
    }

    private boolean isGuideShowed(){
         return getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("GUIDE_SHOWED", false);
    }

    private void setGuideShowed(boolean showed){
        getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putBoolean("GUIDE_SHOWED",showed).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Without the flag the guide fragment is shown, and the chain waits for its start button.
        if(isGuideShowed()){
            checkRequestDangerPermission();
        } else {
            toPermissionGuideFragment();
        }
    }

    public void onPermissionStartClick() {
        setGuideShowed(true);
        checkRequestDangerPermission();
    }

    private void toPermissionGuideFragment() {
        L.d(TAG, "jumpGuidePage");
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            String tag = "NewPermissionGuideFragment";
            fragmentTransaction.add(R.id.root_container, new PermissionGuideFragment(), tag);
            fragmentTransaction.addToBackStack(tag);
            // commitAllowingStateLoss lets the transaction go through even after state was saved;
            // a failure is only logged, and then no guide appears.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mDangerPermissionManager != null) {
            mDangerPermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    /**
     * These codes must stay distinct from each other and from REQUEST_BATTERY_IGNORE_CODE, because
     * onActivityResult chooses the next step by them.
     */
    private static final int REQUEST_ROLE = 12001;
    private static final int REQUEST_BLUETOOTH_OPEN = 12002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        L.d(TAG, "onActivityResult requestCode :" + requestCode + " ,resultCode " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // The role result itself is ignored, so accepted or declined the chain moves to the
        // battery step. A refused exemption only shows a warning before the hand-off. After the
        // Bluetooth prompt the chain reaches the role step either way, reading the adapter name
        // first if Bluetooth came on.
        if (requestCode == REQUEST_ROLE) {
            checkRequestIgnoreBatteryOptimization();
        } else if (requestCode == REQUEST_BATTERY_IGNORE_CODE) {
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(this, R.string.refuse_battery_ignore_warn, Toast.LENGTH_SHORT).show();
            }
            toMainActivity();
        } else if (requestCode == REQUEST_BLUETOOTH_OPEN) {
            if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
                checkBluetoothName();
            } else {
                checkRequestRole();
            }
        }
    }

    private void checkRequestDangerPermission() {
        List<String> permissions = PERMISSION;
        if (permissions.size() > 0) {
            if (mDangerPermissionManager == null) {
                mDangerPermissionManager = new DangerPermissionManager();
            }
            L.d(TAG, "checkRequestDangerPermission()");
            mDangerPermissionManager.requestPermission(this, permissions.toArray(new String[0]), new OnRequestDangerPermissionCallback() {
                @Override
                public void onResult(String[] permissions, int[] grantResults) {
                    // Without BLUETOOTH_CONNECT on API 31+ the Bluetooth steps are skipped, since
                    // both the enable prompt and reading the name need it; other denials are not
                    // checked here.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            !DangerPermissionManager.hasPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT)){
                        checkRequestRole();
                        return;
                    }
                    if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
                        checkBluetoothName();
                    } else {
                        Intent open = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // The prompt's answer comes back through onActivityResult with
                        // REQUEST_BLUETOOTH_OPEN.
                        startActivityForResult(open, REQUEST_BLUETOOTH_OPEN);
                    }
                }
            });
        } else {
            checkRequestRole();
        }
    }

    private void checkBluetoothName() {
        // The name is only logged, any exception is swallowed, and the chain always continues to
        // the role step.
        try {
            @SuppressLint("MissingPermission")
            String bluetoothName = BluetoothAdapter.getDefaultAdapter().getName();
            L.e(TAG, "bluetoothName:" + bluetoothName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkRequestRole();
    }

    private void checkRequestIgnoreBatteryOptimization() {
        if (!hasIgnoreBatteryOptimization(this)) {
            // If the exemption screen was started, return and let onActivityResult continue;
            // otherwise fall through to the hand-off.
            if (requestIgnoreBatteryOptimization(this)) return;
        }
        toMainActivity();
    }

    private void checkRequestRole() {
        // The role is requested only when both the app's target and the device are at API 31 or
        // higher; otherwise the chain goes straight to the battery step.
        if(getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            RoleManager roleManager = (RoleManager) getSystemService(Context.ROLE_SERVICE);
            Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
            startActivityForResult(intent, REQUEST_ROLE);
        } else {
            checkRequestIgnoreBatteryOptimization();
        }
    }

    private void toMainActivity() {
        // Reuses this activity's launch intent with its action and data but retargets it to
        // EcActivity, then finishes so this activity leaves the back stack. The work goes through
        // CBThreadPoolExecutor.runOnMainThread with a 300 ms argument.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            Intent intent = getIntent();
            L.d(TAG, "toMainActivity: getIntent: action=" + intent.getAction() + " ,data=" + intent.getData());
            intent.setClass(getApplicationContext(), EcActivity.class);
            startActivity(intent);
            finish();
        },300L);
    }

    /**
     * Returns false only from API 23, when the app is not exempt and some screen can ask for the
     * exemption. In every other case, a missing PowerManager included, it returns true so the
     * caller skips the request.
     */
    public static boolean hasIgnoreBatteryOptimization(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String pkgName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null &&
                    !powerManager.isIgnoringBatteryOptimizations(pkgName)) {
                // 检查是否存在请求忽略电池优化的界面
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + pkgName));
                //没有界面 则直接pass
                if (intent.resolveActivity(context.getPackageManager()) == null) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    private static final int REQUEST_BATTERY_IGNORE_CODE = 10013;
    /**
     * Returns true once the exemption screen has started under REQUEST_BATTERY_IGNORE_CODE, so its
     * result reaches the given activity's onActivityResult; returns false when no activity handles
     * the request.
     */
    public static boolean requestIgnoreBatteryOptimization(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, REQUEST_BATTERY_IGNORE_CODE);
            return true;
        }
        return false;
    }

}
