/*
 * Static Bluetooth helpers: they read adapter and profile state, check permissions, and show
 * dialogs asking the user to open Bluetooth or switch audio routing. Confirming an open-Bluetooth
 * dialog calls sendBlueToothSettingCmd, which sends a command to the car only when the car reports
 * support. The A2DP tip is gated by both a stored preference and a channel check.
 */
package net.fennora.carman.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import net.fennora.carman.CBThreadPoolExecutor;
import net.fennora.carman.common.R;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.mirror.DialogFactory;
import net.fennora.carman.common.base.mirror.MirrorCheckedDialog;
import net.fennora.carman.common.base.mirror.MirrorStandardDialog;
import net.fennora.carman.common.dialog.StandardDialog;
import net.fennora.carman.common.inter.BlueToothPhoneAction;
import net.fennora.carman.common.voice.record.RecordManager;
import net.fennora.carman.sdk_communication.P2C.ECP_P2C_CAR_BLUETOOTH_SETTING;
import net.fennora.carman.sdk_communication.PXCForCar;
import net.fennora.carman.sdk_communication.PXCService;

public class BlueToothPhoneTools implements BlueToothPhoneAction {

    /**
     * The private constructor means instances can only be created inside this class.
     */
    private BlueToothPhoneTools() {
    }

    /**
     * Asks to enable Bluetooth only when it is currently off.
     */
    public static void enableBlueToothOpen(Activity activity) {
        if (!isBlueToothOpen()) {
            RecordManager.enableBlueTooth(activity);
        }
    }

    public static boolean isAndroid12PermissionNotGrant() {
        // Below API 31 this returns false without checking any permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        boolean isAllGrant = PermissionCheck.checkPermissionGrant(PermissionCheck.getRequestPermissions(PermissionCheck.TYPE_BLUETOOTH));
        return !isAllGrant;
    }

    public static boolean isBlueToothOpen() {
        return BluetoothUtil.isBlueToothOpen();
    }

    public static boolean isClientConnected() {
        // Connected means either the headset or the A2DP profile is connected.
        boolean result = BluetoothUtil.isBlueToothHeadsetConnected()
                || BluetoothUtil.isBlueToothA2DPConnected();
        L.d("BlueToothPhoneTools", "isClientConnected: " + result);
        return result;
    }

    public static boolean isClientSupportBTCall() {
        boolean supportBTCall = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().isSupportBTCall();
        L.d("BlueToothPhoneTools", "isClientSupportBTCall: " + supportBTCall);
        return supportBTCall;
    }

    /**
     * For 1, permissions are checked first, then the dialog is shown on the calling thread. For 0,
     * the phone dialog is posted to the main thread. Any other value does nothing.
     */
    public static void showBlueToothDialog(int operateState) {
        if (1 == operateState) {
            if (isAndroid12PermissionNotGrant()) {
                // When permissions are missing, a request starts and the method returns. The
                // dialog is not shown afterwards, even if access is granted, because the callback
                // only logs.
                PermissionCheck.startCheckPermission(PermissionCheck.TYPE_BLUETOOTH, granted -> BlueToothPhoneTools.logPermissionGrant(granted));
                return;
            }
            try {
                MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setContent(R.string.open_bluetooth_title);
                    dialog.setCenterEnterText(R.string.im_sure);
                    dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                        @Override
                        public void onCenterEnterClick() {
                            super.onCenterEnterClick();
                            sendBlueToothSettingCmd(MainApplication.getInstance());
                        }
                    });
                    dialog.show();
                }
            } catch (Exception ex) {
                L.e("BlueToothPhoneTools", ex.getMessage());
            }
        } else if (0 == operateState){
            CBThreadPoolExecutor.runOnMainThread(() -> {
                showOpenBluetoothDialog();
            });
        }
    }

    private static void showOpenBluetoothDialog(){
        // Uses createPhoneDialog, not the createDialog used in the other paths.
        MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
        if (null != dialog) {
            dialog.setContent(R.string.open_bluetooth_title);
            dialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onCenterEnterClick() {
                    sendBlueToothSettingCmd(MainApplication.getInstance());
                }
            });
            dialog.show();
        }
    }

    private static void logPermissionGrant(boolean granted){
        L.d("BlueToothPhoneTools", "bluetooth connect permission grant = " + granted);
    }

    public static void showSwitchA2DPDialog() {
        boolean show = SpUtil.getBoolean(MainApplication.getInstance(), "sp_show_switch_a2dp_dialog", true);
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance()).getPXCForCar();
        boolean channelShow = pxcForCar.shouldShowSwitchBtA2dpTip();
        L.d("BlueToothPhoneTools", "showSwitchA2DPDialog : show = " + show + ", channelShow = " + channelShow);
        // Shown only when both the stored preference (default true) and the channel allow it.
        if (show && channelShow) {
            try {
                MirrorCheckedDialog dialog = DialogFactory.createDialog(MirrorCheckedDialog.class);
                if (dialog != null) {
                    dialog.setContent(pxcForCar.channelSD14() || pxcForCar.channelSD17() || pxcForCar.channelSD18() ?
                            R.string.switch_a2dp_tip_channel : R.string.switch_a2dp_tip);
                    dialog.setCheckedTxt(R.string.next_time_not_notify);
                    // Pre-checked, so pressing the button without unchecking stores false and
                    // stops all future tips.
                    dialog.setChecked(true);
                    dialog.setCenterEnterText(R.string.i_know);
                    dialog.setActionListener(new MirrorCheckedDialog.OnActionListener() {
                        @Override
                        public void onEnterClick(boolean checked) {
                            if (checked) {
                                SpUtil.put(MainApplication.getInstance(), "sp_show_switch_a2dp_dialog", Boolean.FALSE);
                            }
                        }
                    });
                    dialog.show();
                }
            } catch (Exception ex) {
                L.e("BlueToothPhoneTools", ex.getMessage());
            }
        }
    }

    /**
     * Package-private. When the car lacks Bluetooth-setting support, it only logs and sends
     * nothing.
     */
    static void sendBlueToothSettingCmd(Context appCtx) {
        PXCForCar pxcForCar = PXCService.getInstance(appCtx).getPXCForCar();
        if (pxcForCar.supportBTSetting()) {
            ECP_P2C_CAR_BLUETOOTH_SETTING cmd = new ECP_P2C_CAR_BLUETOOTH_SETTING(appCtx);
            pxcForCar.addSendCmdIfConnected(cmd);
        } else {
            L.d("BlueToothPhoneTools", "not supportBTSetting");
        }
    }
}
