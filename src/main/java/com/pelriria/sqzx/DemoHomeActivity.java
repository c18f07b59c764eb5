/*
 * Runs a demo home screen that connects the phone to a car head unit through EcManager and shows
 * that link in several panels: navigation, URL or QR connection, connection status, mirror
 * projection, music, twin space and Bluetooth networking. onCreate initialises the manager and
 * binds each panel's action listener to manager calls. It then registers the callback fields
 * through initEcCallback, calls startPXC, and hands the launch intent to the accessory manager.
 * Manager events come back through those fields, which update the panels or open dialogs.
 * Permission requests go through a lazily created DangerPermissionManager, and onDestroy clears
 * the callbacks, shuts the manager down and ends the process.
 */
package com.pelriria.sqzx;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.amap.api.reflect.AMapReflectUtil;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textview.MaterialTextView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.pelriria.sqzx.view.BluetoothConnectView;
import com.pelriria.sqzx.view.ConnStatusView;
import com.pelriria.sqzx.view.MusicPlayingView;
import com.pelriria.sqzx.view.NaviInfoView;
import com.pelriria.sqzx.view.QrResultConnView;
import com.pelriria.sqzx.view.ScreenImageView;
import com.pelriria.sqzx.view.TwinSpaceView;

import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import net.fennora.carman.AccessoryManager;
import net.fennora.carman.common.base.WifiDirectConnectHelper;
import net.fennora.carman.ec.EcActionCallback;
import net.fennora.carman.ec.EcAuthCallback;
import net.fennora.carman.ec.EcDataCallback;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcReconnectCallback;
import net.fennora.carman.ec.EcStatusCallback;
import net.fennora.carman.ec.EcToastCallback;
import net.fennora.carman.ec.ProjectionPermission;
import net.fennora.carman.ec.bluetooth.BluetoothConnectStatusCallback;
import net.fennora.carman.ec.bluetooth.BluetoothEventCallback;
import net.fennora.carman.ec.music.MusicInfo;
import net.fennora.carman.ec.music.MusicInfoStatusCallback;
import net.fennora.carman.ec.protocol.CustomProtocolCallback;
import net.fennora.carman.ec.settings.EcSettingsChangedCallback;
import net.fennora.carman.ec.twinspace.TwinSpaceApp;
import net.fennora.carman.ec.twinspace.TwinSpaceAppStatus;
import net.fennora.carman.ec.twinspace.TwinSpaceAppStatusCallback;
import net.fennora.carman.ec.twinspace.TwinSpaceCarEventCallback;
import net.fennora.carman.ec.twinspace.TwinSpaceInstallStatus;
import net.fennora.carman.ec.twinspace.TwinSpaceRomDownloadCallback;
import net.fennora.carman.ec.twinspace.TwinSpaceRomInfo;
import net.fennora.carman.ec.twinspace.TwinSpaceRomUpdateCallback;
import net.fennora.carman.ec.twinspace.TwinSpaceRunStatusCallback;
import net.fennora.carman.ec.twinspace.TwinSpaceUninstallCallback;
import net.fennora.carman.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class DemoHomeActivity extends AppCompatActivity {

    private static final String TAG = "DemoHomeActivity";

    /**
     * Kept so that showAuthDialog can ignore a new pairing request while an earlier dialog is
     * still on screen.
     */
    private AlertDialog mAuthDialog;
    /**
     * Null whenever no ROM download dialog exists. updateRomDownloadDialog then does nothing, so
     * progress events that arrive after dismissal are dropped.
     */
    private AlertDialog mRomDownloadDialog;

    /**
     * Created on first use by the request methods and shared by the storage, Bluetooth and
     * location requests. While it is null, onRequestPermissionsResult has nothing to forward to.
     */
    private DangerPermissionManager mDangerPermissionManager;

    private TextView tvVersion;

    private NaviInfoView vNaviInfoView;
    /**
     * One URI serves as both the text shown in the navigation panel and the destination passed to
     * planRoute, so the two always match.
     */
    private static final Uri geo = new Uri.Builder().scheme("geo").authority("30.578679,114.463383").appendQueryParameter("q", "华莱士(武东店)").build();

    private QrResultConnView vQrResultView;
    /**
     * Default address placed in the QR panel. The panel's connect button hands whatever URL it
     * holds to connectUrl.
     */
    private static final String url = "http://www.carbit.com.cn/down5/262?modelid=32802&action=8&ssid=&pwd=&auth=&mac=02:00:00:00:00:01&name=CAR-000001";

    private ConnStatusView vConnStatusView;

    private ScreenImageView vScreenImageView;

    private MusicPlayingView vMusicPlayingView;

    private TwinSpaceView vTwinSpaceView;

    private BluetoothConnectView vBluetoothConnectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐私政策
        AMapReflectUtil.updatePrivacyShow(getApplicationContext(), true, true);
        // Privacy flags for the map library are set first, ahead of EcManager.init and every other
        // manager call in this method.
        AMapReflectUtil.updatePrivacyAgree(getApplicationContext(), true);
        // Runs before the layout is inflated and before any other EcManager call in this method.
        EcManager.getManager().init();
        setContentView(R.layout.activity_demo_home);

        tvVersion = findViewById(R.id.tv_version);

        tvVersion.setText("v." + EcManager.getVersion());

        vNaviInfoView = findViewById(R.id.navi_info);
        // The panel shows the geo URI in its string form, built from scheme, authority and query.
        vNaviInfoView.setGeoInfo(geo.toString());
        vNaviInfoView.setOnActionListener(new NaviInfoView.OnActionListener() {
            @Override
            public void onPlanRouteClick() {
                // Route planning always targets the fixed geo URI, not anything typed in the
                // panel.
                EcManager.getManager().planRoute(DemoHomeActivity.this, geo);
            }

            @Override
            public void onStopNaviClick() {
                // stopNavigation is called only while the manager reports an active navigation;
                // otherwise the click does nothing.
                if(EcManager.getManager().isOnNavigation()) {
                    EcManager.getManager().stopNavigation();
                }
            }
        });


        //网络连接（url或二维码）
        vQrResultView = findViewById(R.id.qr_result);
        vQrResultView.setConnectUrl(url);
        vQrResultView.setOnActionListener(new QrResultConnView.OnActionListener() {
            @Override
            public void onStartScanClick() {
                // The scanner's result comes back through onActivityResult under REQUEST_SCAN,
                // which then calls connectUrl with the decoded text.
                ScanUtil.startScan(DemoHomeActivity.this, REQUEST_SCAN, new HmsScanAnalyzerOptions.Creator().create());
            }

            @Override
            public void onToEcSettingClick() {
                DemoHomeActivity.this.startActivity(new Intent(getApplicationContext(), EcSettingsActivity.class));
            }

            @Override
            public void onToEcActivityClick() {
                // Passes this activity's own launch intent along with it.
                EcManager.getManager().toEcActivity(DemoHomeActivity.this, DemoHomeActivity.this.getIntent());
            }

            @Override
            public void onStartConnectUrlClick(String url) {
                // Manual connection and QR connection meet here, so both use the same result
                // listener.
                connectUrl(url);
            }
        });

        //连接状态显示
        vConnStatusView = findViewById(R.id.conn_status);
        vConnStatusView.setOnDisconnectClickListener(new ConnStatusView.OnDisconnectClickListener() {
            @Override
            public void onDisconnectClick() {
                EcManager.getManager().disconnectEc();
            }

            @Override
            public void onAgainConnectClick() {
                // The result callback shows its toast through runOnUiThread, so it works whichever
                // thread the manager calls it on.
                EcManager.getManager().reconnectedEc(new EcReconnectCallback() {
                    @Override
                    public void onReconnectResult(int result) {
                        DemoHomeActivity.this.runOnUiThread(() -> Toast.makeText(DemoHomeActivity.this, "重连失败", Toast.LENGTH_SHORT).show());
                    }
                }, 15);
            }

            @Override
            public void onNetLinkServiceEnabled(boolean enabled) {
                // Writes the switch state into the manager's settings. Later changes reach the
                // panel through mEcSettingsChangedCallback.
                EcManager.getEcSettings().setNetLinkServiceEnabled(enabled);
            }

            @Override
            public void onSendEditorClick() {
                try {
                    // Builds the JSON object {"editor": true}. put can throw the checked
                    // JSONException, hence the try block.
                    JSONObject object = new JSONObject();
                    object.put("editor", true);
                    // The JSON text is encoded as UTF-8 and sent with command type 2. The
                    // receiving side in this class decodes incoming data the same way.
                    EcManager.getCustomProtocolManager().sendCustomData(2, object.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSendPhoneInfoClick() {
                try {
                    // Brand and model come from the running device's Build fields, while the name
                    // and platform are fixed strings.
                    JSONObject object = new JSONObject();
                    object.put("brand", Build.BRAND);
                    object.put("model", Build.MODEL);
                    object.put("name", "HUAWEI P50");
                    object.put("platform", "Android");
                    // Sent with command type 4, so the far end can tell it apart from the editor
                    // message above.
                    EcManager.getCustomProtocolManager().sendCustomData(4, object.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Seeds the panel with the current status so it is correct before the first
        // onStatusChanged event arrives.
        vConnStatusView.setConnectStatus(EcManager.getManager().getEcStatus());

        // 镜像投屏
        vScreenImageView = findViewById(R.id.screen_image);
        vScreenImageView.setOnActionListener(new ScreenImageView.OnActionListener() {
            @Override
            public void onScreenImageClick() {
                // With overlay permission, projection is requested at once. Without it, a dialog
                // explains the need: cancel does nothing, and confirm asks for the permission and
                // starts projection only if that request succeeds.
                if (EcUtils.canDrawOverlays(getApplicationContext())) {
                    EcManager.getManager().requestMirrorProjection(DemoHomeActivity.this);
                } else {
                    new AlertDialog.Builder(DemoHomeActivity.this)
                            .setCancelable(false)
                            .setTitle("镜像投屏需要悬浮窗权限")
                            .setMessage("镜像投屏时处于后台，无悬浮窗权限可能导致卡顿，掉帧")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("确定", (di, i) -> EcManager.getManager().requestAlertWindowPermission(DemoHomeActivity.this, new ProjectionPermission.PermissionRequestCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        EcManager.getManager().requestMirrorProjection(DemoHomeActivity.this);
                                    }
                                }
                            })).create().show();

                }
            }
        });

        //音乐播放
        vMusicPlayingView = findViewById(R.id.music_playing);
        vMusicPlayingView.setOnActionListener(new MusicPlayingView.OnActionListener() {
            @Override
            public void toMusicPageClick() {
                // Opening the music page needs storage read permission. If it is missing, the
                // permission is requested instead; a grant only runs initMusicInfo, so the user
                // has to tap again to open the page.
                if (DangerPermissionManager.hasPermission(DemoHomeActivity.this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    EcManager.getMusicControlManager().toMusicPage(DemoHomeActivity.this);
                } else {
                    requestMusicPermission();
                }
            }

            @Override
            public void onPrevClick(String sources) {
                // Only the "net.fennora" source needs storage permission. Other sources are
                // controlled directly. sources must not be null, since equals() is called on it.
                if (sources.equals("net.fennora") && !DangerPermissionManager.hasPermission(DemoHomeActivity.this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestMusicPermission();
                    return;
                }
                EcManager.getMusicControlManager().prev(sources);
            }

            @Override
            public void onPlayOrPauseClick(String sources) {
                // Same permission rule as onPrevClick: only the one named source needs storage
                // permission, and a null sources would throw.
                if (sources.equals("net.fennora") && !DangerPermissionManager.hasPermission(DemoHomeActivity.this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestMusicPermission();
                    return;
                }
                EcManager.getMusicControlManager().playOrPause(sources);
            }

            @Override
            public void onNextClick(String sources) {
                // Same permission rule as onPrevClick.
                if (sources.equals("net.fennora") && !DangerPermissionManager.hasPermission(DemoHomeActivity.this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    requestMusicPermission();
                    return;
                }
                EcManager.getMusicControlManager().next(sources);
            }
        });

        // 手机和车机双空间
        vTwinSpaceView = findViewById(R.id.twin_space);
        vTwinSpaceView.setOnActionListener(new TwinSpaceView.OnActionListener() {
            @Override
            public void onDownloadClick() {
                // If romInfo is null, nothing is shown. Otherwise a confirm dialog shows the ROM
                // name and formatted size, and confirming starts the download, whose progress
                // arrives through mTwinSpaceRomDownloadCallback.
                EcManager.getTwinSpaceManager().checkUpdateRom(new TwinSpaceRomUpdateCallback() {
                    @Override
                    public void onRomUpdate(TwinSpaceRomInfo romInfo) {
                        if (romInfo == null) {
                            return;
                        }
                        String fileSize = EcUtils.formatFileSize(DemoHomeActivity.this.getApplicationContext(), romInfo.getFileSize());
                        showHintDialog(romInfo.getRomName(), fileSize + "\n确定下载该rom吗？", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                EcManager.getTwinSpaceManager().startDownloadRom();
                            }
                        });
                    }
                });
            }

            @Override
            public void onPowerOnClick() {
                EcManager.getTwinSpaceManager().powerOnTwinSpace();
            }

            @Override
            public void onUninstallTwinSpaceClick() {
                uninstallTwinSpace();
            }

            @Override
            public void onItemClick(TwinSpaceApp app) {
                // Picks the action from the app's status: installed means uninstall, not installed
                // or has an update means install, missing on the phone means market or download
                // install, downloading means pause, and paused means resume through
                // installAppByDownload. Any other status does nothing.
                if (app.getStatus() == TwinSpaceAppStatus.INSTALL_ED) {
                    EcManager.getTwinSpaceManager().unInstallApp(app);
                } else if (app.getStatus() == TwinSpaceAppStatus.UN_INSTALL
                        || app.getStatus() == TwinSpaceAppStatus.INSTALL_ED_HAS_UPDATE) {
                    EcManager.getTwinSpaceManager().installApp(app);
                } else if (app.getStatus() == TwinSpaceAppStatus.UN_INSTALL_ON_PHONE) {
                    // 0x4000 类型的应用通过应用市场安装，其余通过下载安装
                    if ((app.getType() & TwinSpaceApp.TYPE_MARKET) == TwinSpaceApp.TYPE_MARKET) {
                        EcManager.getTwinSpaceManager().installAppByMarker(app);
                    } else {
                        EcManager.getTwinSpaceManager().installAppByDownload(app);
                    }
                } else if (app.getStatus() == TwinSpaceAppStatus.DOWNLOADING) {
                    EcManager.getTwinSpaceManager().pauseDownloadApp(app);
                } else if (app.getStatus() == TwinSpaceAppStatus.PAUSED) {
                    EcManager.getTwinSpaceManager().installAppByDownload(app);
                }
            }

            @Override
            public void onClearCache() {

            }
        });

        //蓝牙组网
        vBluetoothConnectView = findViewById(R.id.build_net);
        vBluetoothConnectView.setOnActionListener(new BluetoothConnectView.OnActionListener() {
            @Override
            public void onConnectedClick() {
                // Only a return value of 0 is logged here. Any other value is ignored.
                int state = EcManager.getBluetoothConnectManager().checkConnect2EcWithBluetooth();
                if (state == 0) {
                    L.d(TAG, "等待蓝牙组网");
                }
            }
        });

        // 初始化连接回调
        initEcCallback();
        // Callbacks were registered one line earlier, so events raised once startPXC runs already
        // reach this activity.
        EcManager.getManager().startPXC();

        L.d(TAG, "onNewIntent: " + getIntent().getAction());
        // 处理配件连接的intent
        AccessoryManager.getInstance().onReceiveIntent(this, getIntent(), true);

        // The twin-space panel is seeded at startup. The running state is queried only when a ROM
        // is installed; otherwise the panel keeps its default running state.
        boolean isRomInstall = EcManager.getTwinSpaceManager().isRomInstall();
        L.e(TAG, "isRomInstall: " + isRomInstall);
        vTwinSpaceView.setRomInstall(isRomInstall);
        if (isRomInstall) {
            L.e(TAG, "twinSpaceRomVersion: " + EcManager.getTwinSpaceManager().getTwinSpaceRomVersion());
            boolean isTwinSpaceRunning = EcManager.getTwinSpaceManager().isTwinSpaceRunning();
            vTwinSpaceView.setTwinSpaceRunning(isTwinSpaceRunning);
        }

        // Asks the music manager to refresh now. Results arrive through mMusicInfoStatusCallback.
        EcManager.getMusicControlManager().refreshMusicInfo();

        EcUtils.startPhoneSignalListen(getApplicationContext());

        // Seeds the net-link switch from saved settings. Later changes come through
        // onNetLinkServiceStatusChanged.
        vConnStatusView.setNetLinkInfo(EcManager.getEcSettings().isNetLinkServiceEnabled());
    }

    private static final int REQUEST_SCAN = 1002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan under REQUEST_SCAN is handled. Cancelled scans and other request
        // codes fall through silently.
        if (requestCode == REQUEST_SCAN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                HmsScan hmsScan = data.getParcelableExtra(ScanUtil.RESULT);
                if (hmsScan != null) {
                    String url = hmsScan.getOriginalValue();
                    // A null or empty decoded value is skipped, so connectUrl never receives an
                    // empty address from a scan.
                    if (url != null && url.length() > 0) {
                        connectUrl(url);
                    }
                }
            }
        }
    }

    private void requestMusicPermission() {
        // Creates the shared manager on first use so that onRequestPermissionsResult has somewhere
        // to forward results.
        if (mDangerPermissionManager == null) mDangerPermissionManager = new DangerPermissionManager();
        mDangerPermissionManager.requestPermission(DemoHomeActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new OnRequestDangerPermissionCallback() {
            @Override
            public void onResult(String[] permissions, int[] grantResults) {
                // Checks the real permission state rather than grantResults. On denial it opens
                // this app's system details page, where the user can grant it by hand.
                if (DangerPermissionManager.hasPermission(DemoHomeActivity.this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    EcManager.getMusicControlManager().initMusicInfo();
                } else {
                    L.e(TAG, "权限申请失败，跳转到应用详情界面");
                    toSystemSettingActivity();
                }
            }
        });
    }

    private void requestBluetoothPermission() {
        if (mDangerPermissionManager == null) mDangerPermissionManager = new DangerPermissionManager();
        mDangerPermissionManager.requestPermission(DemoHomeActivity.this,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                new OnRequestDangerPermissionCallback() {
                    @Override
                    public void onResult(String[] permissions, int[] grantResults) {
                        // Same pattern as the storage request: re-check, log, and open the app
                        // details page on denial.
                        if (DangerPermissionManager.hasPermission(DemoHomeActivity.this.getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT)) {
                            L.e(TAG, "权限申请成功");
                        } else {
                            L.e(TAG, "权限申请失败");
                            toSystemSettingActivity();
                        }
                    }
                });
    }

    private static String[] getBackgroundLocationPermission() {
        // On Android 10 (Q) and later, only background location is requested. Below Q it becomes
        // the coarse and fine pair, and the same array is used again for the check after the
        // result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private void requestBackgroundLocationPermission() {
        if (mDangerPermissionManager == null) mDangerPermissionManager = new DangerPermissionManager();
        mDangerPermissionManager.requestPermission(DemoHomeActivity.this,
                getBackgroundLocationPermission(),
                new OnRequestDangerPermissionCallback() {
                    @Override
                    public void onResult(String[] permissions, int[] grantResults) {
                        // Only once location is granted does the flow go on to ask for exemption
                        // from battery optimization, so the two prompts never appear together.
                        if (DangerPermissionManager.hasPermission(DemoHomeActivity.this.getApplicationContext(),
                                getBackgroundLocationPermission())) {
                            L.e(TAG, "权限申请成功，继续申请忽略电池省电优化");
                            EcManager.getManager().requestIgnoreBatteryOptimization(DemoHomeActivity.this, new ProjectionPermission.PermissionRequestCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    L.d(TAG, "requestIgnoreBatteryOptimization success:" + success);
                                }
                            });
                        } else {
                            L.e(TAG, "权限申请失败，跳转到应用详情界面");
                            toSystemSettingActivity();
                        }
                    }
                });
    }

    public void requestBackgroundRunningPermission(Activity activity) {
        boolean hasAlertWindowPermission = EcManager.getEcSettings().hasAlertWindowPermission();
        boolean hasIgnoreBatteryOptimization = EcManager.getEcSettings().hasIgnoreBatteryOptimization();
        L.d(TAG, "requestBackgroundRunningPermission() hasAlertWindowPermission:" + hasAlertWindowPermission + ", hasIgnoreBatteryOptimization:" + hasIgnoreBatteryOptimization);
        // The check comes after the log line, so a non-FragmentActivity caller still gets its
        // state logged but nothing is requested.
        if (!(activity instanceof FragmentActivity)) return;
        if (!hasAlertWindowPermission || !hasIgnoreBatteryOptimization) {
            // Example: overlay missing and battery exemption missing leads to the overlay request
            // first, then the battery request inside its callback. With overlay granted, only the
            // battery request is made.
            if (hasAlertWindowPermission) {
                EcManager.getManager().requestIgnoreBatteryOptimization((FragmentActivity) activity, new ProjectionPermission.PermissionRequestCallback() {
                    @Override
                    public void onResult(boolean success) {

                    }
                });
            } else {
                EcManager.getManager().requestAlertWindowPermission((FragmentActivity) activity, new ProjectionPermission.PermissionRequestCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // Uses the flag captured before the overlay request and ignores that
                        // request's success value, so the battery prompt follows even after an
                        // overlay denial.
                        if (!hasIgnoreBatteryOptimization) {
                            EcManager.getManager().requestIgnoreBatteryOptimization((FragmentActivity) activity, new ProjectionPermission.PermissionRequestCallback() {
                                @Override
                                public void onResult(boolean success) {

                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are forwarded only if a request was ever made through the lazily created
        // manager.
        if (mDangerPermissionManager != null) {
            mDangerPermissionManager.onRequestPermissionsResult(DemoHomeActivity.this, requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same accessory handling as in onCreate, but the third argument is false here, while
        // onCreate passes true.
        L.d(TAG, "onNewIntent: " + intent.getAction());
        // 处理配件连接的intent
        AccessoryManager.getInstance().onReceiveIntent(this, intent, false);
    }

    private void connectUrl(String url) {
        // The listener asks the manager to show its loading dialog but not its pair dialog. The
        // result methods post toasts through runOnUiThread.
        EcManager.getManager().connectDevice(url, new WifiDirectConnectHelper.OnQrConnectResultListener() {
            @Override
            public boolean showLoadingDialog() {
                return true;
            }

            @Override
            public boolean showPairDialog() {
                return false;
            }

            @Override
            public void onFindDevice(String deviceName) {
                L.d(TAG, "onFindDevice mDeviceName:" + deviceName);
            }

            @Override
            public void onStart() {
                L.d(TAG, "connectDevice onStart()");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Connection errors are shown only while isPxcConnected is false; otherwise they
                // are dropped silently.
                if (!EcManager.getManager().isPxcConnected()) {
                    runOnUiThread(() -> Toast.makeText(DemoHomeActivity.this, errorMsg, Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onConnectSuccess() {
                runOnUiThread(() -> Toast.makeText(DemoHomeActivity.this, "连接成功", Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void initEcCallback() {
        // Each manager gets one listener field of this activity. releaseEcCallback sets the same
        // slots back to null.
        EcManager.getManager().setEcDataCallback(mEcDataCallback);
        EcManager.getManager().setEcStatusCallback(mEcStatusCallback);
        EcManager.getManager().setEcAuthCallback(mEcAuthCallback);
        EcManager.getManager().setEcToastCallback(mEcToastCallback);
        EcManager.getManager().setEcActionCallback(mEcActionCallback);
        EcManager.getEcSettings().setSettingsChangedCallback(mEcSettingsChangedCallback);
        EcManager.getTwinSpaceManager().setRomDownloadCallback(mTwinSpaceRomDownloadCallback);
        EcManager.getTwinSpaceManager().setTwinSpaceRunStatusCallback(mTwinSpaceRunStatusCallback);
        EcManager.getTwinSpaceManager().setAppStatusCallback(mTwinSpaceAppStatusCallback);
        EcManager.getTwinSpaceManager().setCarEventCallback(mTwinSpaceCarEventCallback);
        EcManager.getMusicControlManager().setMusicInfoCallback(mMusicInfoStatusCallback);
        EcManager.getBluetoothConnectManager().setBluetoothConnectStatusCallback(mBluetoothConnectStatusCallback);
        EcManager.getBluetoothConnectManager().setBluetoothEventCallback(mBluetoothEventCallback);
        EcManager.getCustomProtocolManager().setCustomProtocolCallback(mCustomProtocolCallback);
    }

    private void releaseEcCallback() {
        // Sets the callback slots to null so the managers stop reaching into this activity once it
        // is destroyed.
        EcManager.getManager().setEcDataCallback(null);
        EcManager.getManager().setEcStatusCallback(null);
        EcManager.getManager().setEcAuthCallback(null);
        EcManager.getManager().setEcToastCallback(null);
        EcManager.getEcSettings().setSettingsChangedCallback(null);
        EcManager.getTwinSpaceManager().setRomDownloadCallback(null);
        EcManager.getTwinSpaceManager().setTwinSpaceRunStatusCallback(null);
        EcManager.getTwinSpaceManager().setAppStatusCallback(null);
        EcManager.getTwinSpaceManager().setCarEventCallback(null);
        EcManager.getMusicControlManager().setMusicInfoCallback(null);
        EcManager.getBluetoothConnectManager().setBluetoothConnectStatusCallback(null);
        EcManager.getBluetoothConnectManager().setBluetoothEventCallback(null);
        EcManager.getCustomProtocolManager().setCustomProtocolCallback(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks are cleared before the manager's onDestroy runs, and the signal listener is
        // stopped before System.exit ends the process. Nothing placed after the exit call would
        // run.
        releaseEcCallback();

        EcManager.getManager().onDestroy();

        EcUtils.stopPhoneSignalListen(getApplicationContext());

        System.exit(0);
    }

    /**
     * Copies the car's id, connection type and name into the status panel as each one arrives.
     */
    private final EcDataCallback mEcDataCallback = new EcDataCallback() {

        @Override
        public void onReceiveCarHuid(String huid) {
            vConnStatusView.setConnectHuid(huid);
        }

        @Override
        public void onReceiveConnectType(int connectType) {
            vConnStatusView.setConnectType(connectType);
        }

        @Override
        public void onReceiveCarName(String carName) {
            vConnStatusView.setConnectName(carName);
        }
    };

    /**
     * 连接状态变化回调
     */
    private final EcStatusCallback mEcStatusCallback = new EcStatusCallback() {
        @Override
        public void onStatusChanged(int status) {
            // On status 1, the current music info is pushed to the car before the panel is
            // updated. Other status values only update the panel.
            if (status == 1) {
                EcManager.getMusicControlManager().sendMusicInfo2Car();
            }
            vConnStatusView.setConnectStatus(status);
        }
    };

    /**
     * 车机请求配对时，手机显示授权弹窗
     */
    private final EcAuthCallback mEcAuthCallback = new EcAuthCallback() {
        @Override
        public void onVerifyAuth(Activity topActivity, String huName, String huid) {
            // topActivity may be null; showAuthDialog then builds the dialog on this activity.
            showAuthDialog(topActivity, huName, huid);
        }
    };

    /**
     * toast消息回调
     */
    private final EcToastCallback mEcToastCallback = new EcToastCallback() {
        @Override
        public void showEcToast(String msg) {
            Toast.makeText(DemoHomeActivity.this.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * App侧业务回调
     */
    private final EcActionCallback mEcActionCallback = new EcActionCallback() {
        @Override
        public void onHandleMediaProjectionPermission(boolean status) {

        }

        @Override
        public void onReceiveTrueMirrorSwitchForeground(Activity activity) {
            // 收到镜像投屏切换到前台的事件
            L.d(TAG, "收到镜像投屏切换到前台的事件，需要检查悬浮窗权限和截屏权限");
            // Only logs the two permission states. Nothing is requested here.
            L.d(TAG, "onReceiveTrueMirrorSwitchForeground() hasAlertWindowPermission:" + EcManager.getEcSettings().hasAlertWindowPermission() + ", hasMediaProjectionPermission:" + EcManager.getEcSettings().hasMediaProjectionPermission());
        }

        @Override
        public void onReceiveRequestAlertPermission(Activity activity) {
            // Activities that are not FragmentActivity are ignored, because the manager's request
            // needs one.
            if (activity instanceof FragmentActivity) {
                EcManager.getManager().requestAlertWindowPermission((FragmentActivity) activity, new ProjectionPermission.PermissionRequestCallback() {
                    @Override
                    public void onResult(boolean success) {

                    }
                });
            }
        }

        @Override
        public void onReceiveRequestMediaProjection(Activity activity) {
            if (activity instanceof FragmentActivity) {
                EcManager.getManager().requestMirrorProjection((FragmentActivity) activity);
            }
        }

        @Override
        public void onReceiveOpenNaviSwitchForeground(Activity activity) {
            L.d(TAG, "收到开启导航切换到前台的事件，需要检查后台定位和省电模式忽略权限");
            L.d(TAG, "onReceiveOpenNaviSwitchForeground() hasBackgroundLocation:" + DangerPermissionManager.hasPermission(DemoHomeActivity.this.getApplicationContext(), getBackgroundLocationPermission()) + ", hasIgnoreBatteryOptimization:" + EcManager.getEcSettings().hasIgnoreBatteryOptimization());
        }

        @Override
        public void onReceiveRequestBackgroundLocation(Activity activity) {
            // The activity argument is unused; the request always runs on this activity through
            // requestBackgroundLocationPermission.
            requestBackgroundLocationPermission();
        }

        @Override
        public void onReceiveRequestIgnoreBatteryOptimization(Activity activity) {
            if (activity instanceof FragmentActivity) {
                EcManager.getManager().requestIgnoreBatteryOptimization((FragmentActivity) activity, new ProjectionPermission.PermissionRequestCallback() {
                    @Override
                    public void onResult(boolean success) {
                        L.d(TAG, "requestIgnoreBatteryOptimization success:" + success);
                    }
                });
            }
        }

        @Override
        public void onReceiveOpenLocalMusicSwitchForeground(Activity activity) {
            // 收到开启本地音乐切换到前台的事件，需要检查读写外部sdcard权限
            L.d(TAG, "收到开启本地音乐切换到前台的事件，需要检查读写外部sdcard权限");
            L.d(TAG, "onReceiveOpenLocalMusicSwitchForeground() hasReadExternalStorage:" + DangerPermissionManager.hasPermission(DemoHomeActivity.this.getApplicationContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}));
        }

        @Override
        public void onReceiveRequestReadExternalStoragePermission(Activity activity) {
            requestMusicPermission();
        }

        // Counter held by this callback object, so it persists across calls for as long as the
        // activity lives.
        private int requestCount = 0;

        @Override
        public boolean onReceiveRequestBackgroundRunningPermission(Activity activity) {
            // 每收到三次请求，缺少悬浮窗或省电策略权限时提示一次
            requestCount++;
            // Example: calls one and two return false. Call three shows the dialog only if a
            // permission is missing, resets the count to 0 and returns true even when no dialog
            // was shown.
            if (requestCount >= 3) {
                boolean hasAlertWindowPermission = EcManager.getEcSettings().hasAlertWindowPermission();
                boolean hasIgnoreBatteryOptimization = EcManager.getEcSettings().hasIgnoreBatteryOptimization();
                L.d(TAG, "onReceiveAppBackgroundRequestPermission() hasAlertWindowPermission:" + hasAlertWindowPermission + ", hasIgnoreBatteryOptimization:" + hasIgnoreBatteryOptimization);
                if (!hasAlertWindowPermission || !hasIgnoreBatteryOptimization) {
                    // Confirming closes the dialog and runs requestBackgroundRunningPermission
                    // with the activity that came with the event.
                    DemoHomeActivity.this.showHintDialog("申请后台运行权限", "后台运行时可能会导致投屏卡顿，延时，建议开启悬浮窗和省电策略", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestBackgroundRunningPermission(activity);
                        }
                    });
                }
                requestCount = 0;
                return true;
            }
            return false;
        }
    };

    private void showAuthDialog(Activity topActivity, String huName, String huid) {
        // Only one pairing dialog can exist at a time. A second request while it is showing gets
        // no dialog, and neither authAgree nor authRefuse is called for it.
        if (mAuthDialog != null && mAuthDialog.isShowing()) {
            return;
        }
        // Non-cancelable, so the user must pick a button. Each button answers with the same huName
        // and huid the request carried.
        mAuthDialog = new AlertDialog.Builder(topActivity == null ? this : topActivity)
                .setCancelable(false)
                .setTitle("导航仪配对")
                .setMessage(String.format("发现可互联的导航仪设备%s，是否进行配对连接？", huName))
                .setNegativeButton("取消", (di, i) -> {
                    EcManager.getManager().authRefuse(huName, huid);
                })
                .setPositiveButton("确定", (di, i) -> {
                    EcManager.getManager().authAgree(huName, huid);
                }).create();
        mAuthDialog.show();
    }

    private void showHintDialog(String title, String message, DialogInterface.OnClickListener listener) {
        // Shared confirm helper: non-cancelable, cancel just closes, and the positive button runs
        // the given listener.
        new AlertDialog.Builder(DemoHomeActivity.this)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", listener)
                .create()
                .show();
    }

    private final TwinSpaceRomDownloadCallback mTwinSpaceRomDownloadCallback = new TwinSpaceRomDownloadCallback() {
        @Override
        public void onRomDownloadStart(long totalSize) {
            // The total size is not used here. The dialog gets its numbers from later progress
            // events.
            showRomDownloadDialog();
        }

        @Override
        public void onRomDownloadProgress(long progressSize, long totalSize) {
            // Casting to float before dividing avoids integer division. Example: 512 of 2048 gives
            // 0.25 times 100, which is 25.0.
            updateRomDownloadDialog("下载中", (float) progressSize / totalSize * 100);
        }

        @Override
        public void onRomDownloadPause() {
            // -1 means status text only: the progress bar and percentage keep their last values.
            updateRomDownloadDialog("暂停", -1);
        }

        @Override
        public void onRomDownloadComplete() {
            updateRomDownloadDialog("下载完成", -1);
        }

        @Override
        public void onRomDownloadError(int code) {
            Log.e(TAG, "onRomDownloadError() error:" + code);
        }

        @Override
        public void onRomInstallProgress(float progress) {
            // Install progress is passed through unscaled, so the manager's value must already be
            // on the same 0 to 100 scale as the bar.
            updateRomDownloadDialog("安装中", progress);
        }

        @Override
        public void onRomInstallComplete() {
            // The dialog is closed and the field nulled before the panel is marked installed.
            // Confirming the prompt marks the panel as not running, then powers the twin space on.
            dismissRomDownloadDialog();
            vTwinSpaceView.setRomInstall(true);
            showHintDialog("安装完成", "是否启动平行世界，启动后才可以获取应用列表", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    vTwinSpaceView.setTwinSpaceRunning(false);
                    EcManager.getTwinSpaceManager().powerOnTwinSpace();
                }
            });
        }

        @Override
        public void onRomInstallError(int code, String msg) {
            Log.e(TAG, "onRomInstallError() error:" + code + ", message:" + msg);
            // Only the error is logged and the dialog closed. The panel's install flag is left
            // unchanged.
            dismissRomDownloadDialog();
        }
    };

    private void showRomDownloadDialog() {
        // show returns the built dialog. Its buttons exist only after show, which is why the click
        // listeners are attached afterwards.
        mRomDownloadDialog = new MaterialAlertDialogBuilder(this)
                .setCancelable(false)
                .setView(R.layout.dialog_rom_download_progress)
                .setNegativeButton("暂停", null)
                .setPositiveButton("继续", null)
                .show();
        // A listener set directly on the button replaces the builder's one, so pressing pause or
        // continue does not dismiss the dialog.
        mRomDownloadDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EcManager.getTwinSpaceManager().pauseDownloadRom();
            }
        });
        mRomDownloadDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EcManager.getTwinSpaceManager().startDownloadRom();
            }
        });
    }

    private void updateRomDownloadDialog(String status, double progress) {
        if (mRomDownloadDialog == null) {
            return;
        }
        MaterialTextView tvStatus = mRomDownloadDialog.findViewById(R.id.download_status);
        if (tvStatus != null) {
            tvStatus.setText(status);
        }
        // Compares against the -1 sentinel used by the pause and complete events.
        if (progress != -1) {
            LinearProgressIndicator vProgressBar = mRomDownloadDialog.findViewById(R.id.download_progress);
            if (vProgressBar != null) {
                // The cast truncates, so 99.9 becomes 99 on the bar.
                vProgressBar.setProgress((int) progress);
            }
            MaterialTextView tvProgress = mRomDownloadDialog.findViewById(R.id.download_progress_text);
            if (tvProgress != null) {
                // 固定使用点作为小数分隔符，以便 Float.parseFloat 能解析
                DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
                // Example: 45.678 formats to "45.6", parses to 45.6 and shows as "45.6%". 50.0
                // formats to "50" and shows as "50.0%", since the float prints with its decimal.
                decimalFormat.setRoundingMode(RoundingMode.DOWN);
                tvProgress.setText(String.format("%s%%", Float.parseFloat(decimalFormat.format(progress))));
            }
        }
    }

    private void dismissRomDownloadDialog() {
        // The field is nulled even if the dialog was not showing, so later updates are ignored
        // until showRomDownloadDialog runs again.
        if (mRomDownloadDialog != null) {
            if (mRomDownloadDialog.isShowing()) {
                mRomDownloadDialog.dismiss();
            }
            mRomDownloadDialog = null;
        }
    }

    private final TwinSpaceRunStatusCallback mTwinSpaceRunStatusCallback = new TwinSpaceRunStatusCallback() {
        @Override
        public void onPowerOnStart() {
            vTwinSpaceView.onPowerOnStart();
        }

        @Override
        public void onPowerOnComplete(List<TwinSpaceApp> list) {
            // Marks the power-on as finished, then fills the panel with the app list delivered
            // with the event.
            vTwinSpaceView.onPowerOnComplete();
            vTwinSpaceView.setAppList(list);
        }

        @Override
        public void onPowerOnError() {

        }

        @Override
        public void onPowerOff() {
            // Power-off only clears the running flag. The app list stays as it was.
            vTwinSpaceView.setTwinSpaceRunning(false);
        }
    };

    private final TwinSpaceAppStatusCallback mTwinSpaceAppStatusCallback = new TwinSpaceAppStatusCallback() {
        @Override
        public void onSupportVm(boolean isSupport) {

        }

        @Override
        public void onAppListChanged(List<TwinSpaceApp> list) {
            // Each event carries the whole list, so the panel is replaced rather than patched.
            vTwinSpaceView.setAppList(list);
        }

        @Override
        public void onInstallAppStatusChanged(List<TwinSpaceApp> list, TwinSpaceApp app, TwinSpaceInstallStatus status) {
            vTwinSpaceView.setAppList(list);
            // Maps start, complete and failure to a log label; any other status logs an empty
            // label.
            Log.d(TAG, (status == TwinSpaceInstallStatus.STATUS_START ? "开始安装" : status == TwinSpaceInstallStatus.STATUS_COMPLETE ? "安装完成" : status == TwinSpaceInstallStatus.STATUS_FAILURE ? "安装失败" : "") + ", " + app);
        }

        @Override
        public void onUninstallAppStatusChanged(List<TwinSpaceApp> list, TwinSpaceApp app, TwinSpaceInstallStatus status) {
            vTwinSpaceView.setAppList(list);
            Log.d(TAG, (status == TwinSpaceInstallStatus.STATUS_START ? "开始卸载" : status == TwinSpaceInstallStatus.STATUS_COMPLETE ? "卸载完成" : status == TwinSpaceInstallStatus.STATUS_FAILURE ? "卸载失败" : "") + ", " + app);
        }

        @Override
        public void onReceiveInstallAppByMarker(Activity activity, TwinSpaceApp app) {
            // Install requests coming from the car are forwarded unchanged to the matching manager
            // call, the same calls onItemClick uses.
            EcManager.getTwinSpaceManager().installAppByMarker(app);
        }

        @Override
        public void onReceiveInstallAppByDownload(Activity activity, TwinSpaceApp app) {
            EcManager.getTwinSpaceManager().installAppByDownload(app);
        }

        @Override
        public void onReceiveInstallApp(TwinSpaceApp app) {
            EcManager.getTwinSpaceManager().installApp(app);
        }

        @Override
        public void onAppDownloadStatusChanged(List<TwinSpaceApp> apps, TwinSpaceApp app, int status) {
            // Reads app.getAppName, so a null app would throw here.
            L.d(TAG, "onAppDownloadStatusChanged: " + app.getAppName() + ", " + app);
            vTwinSpaceView.setAppList(apps);
        }

        @Override
        public void onAppDownloadError(List<TwinSpaceApp> apps, TwinSpaceApp app) {

        }

        @Override
        public void onAppOpenPage(TwinSpaceApp app) {

        }

        @Override
        public void onAppClosePage(TwinSpaceApp app) {

        }
    };

    private void uninstallTwinSpace() {
        // After uninstall, the ROM state is read again and the panel's install flag updated. The
        // remaining state is only logged.
        EcManager.getTwinSpaceManager().unInstallTwinSpace(new TwinSpaceUninstallCallback() {
            @Override
            public void onUninstallStart() {
            }

            @Override
            public void onUninstallComplete() {
                boolean isRomInstall = EcManager.getTwinSpaceManager().isRomInstall();
                L.e(TAG, "onUninstallComplete() isRomInstall: " + isRomInstall);
                vTwinSpaceView.setRomInstall(isRomInstall);
                if (isRomInstall) {
                    L.e(TAG, "onUninstallComplete() isTwinSpaceRunning: " + EcManager.getTwinSpaceManager().isTwinSpaceRunning() + ", twinSpaceLaunching: " + EcManager.getTwinSpaceManager().isTwinSpaceLaunching());
                } else {
                    L.e(TAG, "onUninstallComplete() romDownloading: " + EcManager.getTwinSpaceManager().isRomDownloading());
                }
            }
        });
    }

    private EcSettingsChangedCallback mEcSettingsChangedCallback = new EcSettingsChangedCallback() {
        @Override
        public void onNetLinkServiceStatusChanged(boolean enable, int savedKB) {
            // Passes both the switch state and the saved amount in KB to the status panel.
            vConnStatusView.setNetLinkInfo(enable, savedKB);
        }
    };

    private TwinSpaceCarEventCallback mTwinSpaceCarEventCallback = new TwinSpaceCarEventCallback() {
        @Override
        public void onReceiveDownloadInstallTwinSpace() {
            // With the ROM installed, the twin space is powered on unless it is already running or
            // launching. Without it, the download starts unless one is already running, so
            // repeated car requests do not start work twice.
            boolean isRomInstall = EcManager.getTwinSpaceManager().isRomInstall();
            L.e(TAG, "onReceiveDownloadInstallRom() isRomInstall: " + isRomInstall);
            vTwinSpaceView.setRomInstall(isRomInstall);
            if (isRomInstall) {
                boolean isTwinSpaceRunning = EcManager.getTwinSpaceManager().isTwinSpaceRunning();
                boolean isTwinSpaceLaunching = EcManager.getTwinSpaceManager().isTwinSpaceLaunching();
                L.e(TAG, "onReceiveDownloadInstallRom() isTwinSpaceRunning: " + isTwinSpaceRunning + ", twinSpaceLaunching: " + isTwinSpaceLaunching);
                if (!isTwinSpaceRunning && !isTwinSpaceLaunching) {
                    EcManager.getTwinSpaceManager().powerOnTwinSpace();
                }
            } else {
                boolean isRomDownloading = EcManager.getTwinSpaceManager().isRomDownloading();
                L.e(TAG, "onReceiveDownloadInstallRom() romDownloading: " + isRomDownloading);
                if (!isRomDownloading) {
                    EcManager.getTwinSpaceManager().startDownloadRom();
                }
            }
        }

        @Override
        public void onReceiveUninstallTwinSpace() {
            uninstallTwinSpace();
        }
    };

    private MusicInfoStatusCallback mMusicInfoStatusCallback = new MusicInfoStatusCallback() {
        @Override
        public void onPlay(MusicInfo musicInfo) {
            // The second argument tells the panel whether playback is running: true on play, false
            // on pause.
            vMusicPlayingView.setMusicInfo(musicInfo, true);
        }

        @Override
        public void onPause(MusicInfo musicInfo) {
            vMusicPlayingView.setMusicInfo(musicInfo, false);
        }

        @Override
        public void onPlayListEmpty() {
            // Uses the activity context directly, unlike showEcToast, which uses the application
            // context.
            Toast.makeText(DemoHomeActivity.this, "播放列表为空", Toast.LENGTH_SHORT).show();
        }
    };

    private final BluetoothConnectStatusCallback mBluetoothConnectStatusCallback = new BluetoothConnectStatusCallback() {
        @Override
        public void onBluetoothDeviceConnected(BluetoothDevice bluetoothDevice) {
            // Once a Bluetooth device connects, the manager is asked to build the link over it.
            // Only a return of 0 is logged.
            int state = EcManager.getBluetoothConnectManager().connect2EcWithBluetooth(bluetoothDevice);
            if (state == 0) {
                L.d(TAG, "蓝牙已连接，等待蓝牙组网");
            }
        }

        @Override
        public void onBluetoothDeviceDisconnect(BluetoothDevice bluetoothDevice) {

        }

        @Override
        public void onBluetoothStatusChanged(boolean isOpen) {

        }
    };

    private final BluetoothEventCallback mBluetoothEventCallback = new BluetoothEventCallback() {
        @Override
        public void onReceiveRequestBluetoothPermission(String name) {
            // Explains the missing permission, naming the device, before asking for
            // BLUETOOTH_CONNECT. Cancel leaves it ungranted.
            new AlertDialog.Builder(DemoHomeActivity.this)
                    .setCancelable(false)
                    .setTitle("缺少蓝牙权限")
                    .setMessage("请开启蓝牙权限后连接 " + name + " 设备")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            requestBluetoothPermission();
                        }
                    })
                    .create()
                    .show();
        }

        @Override
        public void onReceiveRequestBluetoothEnable(String name) {
            new AlertDialog.Builder(DemoHomeActivity.this)
                    .setCancelable(false)
                    .setTitle("蓝牙开关未开启")
                    .setMessage("请开启蓝牙开关")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Confirming asks EcUtils to switch Bluetooth on for this activity.
                            // Cancel only closes the dialog.
                            EcUtils.setBluetoothEnabled(DemoHomeActivity.this, true);
                        }
                    })
                    .create()
                    .show();
        }

        @Override
        public void onReceiveBluetoothIsConnected(boolean bluetoothIsConnected) {
            Log.e(TAG, "onReceiveBluetoothIsConnected:" + bluetoothIsConnected);
        }
    };

    private final CustomProtocolCallback mCustomProtocolCallback = new CustomProtocolCallback() {
        @Override
        public void onReceiveCustomProtocol(int cmdType, byte[] data) {
            // The command type is logged first, so it is recorded even if decoding the data fails.
            L.d(TAG, "cmdType:" + cmdType);
            try {
                // The bytes are decoded as UTF-8 to match how this class sends data. A null array
                // throws inside the try and is caught there.
                L.d(TAG, "data:" + new String(data, StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void toSystemSettingActivity() {
        // Opens this app's system details page through a package URI. The new-task flag is set on
        // the intent.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        try {
            // If no activity can handle the intent, the exception is caught and only printed.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
