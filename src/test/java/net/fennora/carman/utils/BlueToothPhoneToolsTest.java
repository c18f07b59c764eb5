/*
 * Tests how BlueToothPhoneTools answers the head unit's requests for a Bluetooth dialog and for
 * the A2DP switch tip. connect sets the client info that the head unit reports and waits for the
 * link, and shown waits for each new StandardDialog. Together they let the tests tell whether a
 * dialog was built on the phone's activity or on the car screen's VirtualContext. The first test
 * covers missing permissions, the phone dialog on a car without Bluetooth settings support, and
 * the car-screen dialog on a car with it. The second shows the A2DP tip coming back until it is
 * confirmed with its box checked, which writes a preference that stops later tips.
 */
package net.fennora.carman.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.fennora.carman.common.R;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.common.base.mirror.MirrorCheckedDialog;
import net.fennora.carman.common.base.mirror.VirtualContext;
import net.fennora.carman.common.dialog.StandardDialog;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.sdk_communication.PxcFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class BlueToothPhoneToolsTest extends LinkTestBase {
    private final Application app = MainApplication.getInstance();

    /** Links with the car; with its screen when asked (status 3). */
    private void connect(boolean carScreen) throws Exception {
        headUnit.getClientInfo().put("virtualScreen", carScreen);
        EcManagerTest.Recorder r = new EcManagerTest.Recorder();
        EcManager.getManager().setEcStatusCallback(r);
        EcManager.getManager().connectDevice(EcManagerTest.URL, r);
        // With a car screen, the wait goes on to status 3 so the car screen exists before a dialog
        // is asked for.
        await(() -> r.events.contains(carScreen ? "status 3" : "success"));
    }

    /** Waits for a new standard dialog to show (the car screen's root is a dialog too). */
    private static Dialog shown(Dialog before) {
        // Comparing with the previous dialog keeps one that is already shown from counting, and
        // the StandardDialog check skips the car screen's root dialog.
        await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof StandardDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The context the dialog was made for (the phone's activity or the car screen's). */
    private static Context base(Dialog dialog) {
        // A dialog wraps its context, so the test unwraps it to the base context and compares that
        // with the activity or the VirtualContext.
        return ((ContextWrapper) dialog.getContext()).getBaseContext();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private boolean carOpensBluetoothSettings() throws InterruptedException {
        // Waits 1 s; null means the car was not asked to open its Bluetooth settings.
        return headUnit.awaitFrame(PxcFrame.P2C_CAR_BLUETOOTH_SETTING, 1000) != null;
    }

    @Test
    public void headUnitAsksForTheBluetoothDialog() throws Exception {
        FragmentActivity top = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        headUnit.getClientInfo().put("supportBTSetting", false);
        connect(false);
        // Bluetooth permissions missing: they are asked for instead
        headUnit.askBluetooth(1);
        // Without the permissions, no dialog is shown and the permission request goes to the top
        // activity.
        await(() -> shadowOf(top).getLastRequestedPermission() != null);
        assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
                List.of(shadowOf(top).getLastRequestedPermission().requestedPermissions));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        // the phone dialog; this car cannot open its Bluetooth settings
        headUnit.askBluetooth(0);
        Dialog phone = shown(null);
        assertSame(top, base(phone));
        assertEquals(app.getString(R.string.open_bluetooth_title), text(phone, R.id.tv_dialog_content));
        phone.findViewById(R.id.btn_dialog_center).performClick();
        // With supportBTSetting false, the confirm button sends no frame to the car.
        assertFalse(carOpensBluetoothSettings());

        // a car that can: the dialog on its screen, then on the phone
        EcManager.getManager().disconnectEc();
        headUnit.getClientInfo().put("supportBTSetting", true);
        connect(true);
        headUnit.askBluetooth(1);
        Dialog car = shown(phone);
        // The dialog is built on the car screen's context for MediaProjectService's default
        // display.
        assertSame(VirtualContext.getVirtualContext(MediaProjectService.getInstance().getDefaultDisplayId()), base(car));
        assertEquals(app.getString(R.string.im_sure), text(car, R.id.btn_dialog_center));
        car.findViewById(R.id.btn_dialog_center).performClick();
        assertTrue(carOpensBluetoothSettings());
        headUnit.askBluetooth(0);
        shown(car).findViewById(R.id.btn_dialog_center).performClick();
        // This second dialog's button also asks the car to open its Bluetooth settings.
        assertTrue(carOpensBluetoothSettings());
    }

    @Test
    public void a2dpTipUntilTheUserOptsOut() throws Exception {
        headUnit.getClientInfo().put("channel", "SD17");
        connect(true);
        headUnit.askA2dpTip();
        Dialog tip = shown(null);
        assertTrue(tip instanceof MirrorCheckedDialog);
        assertEquals(app.getString(R.string.switch_a2dp_tip_channel), text(tip, R.id.tv_dialog_content));
        assertEquals(app.getString(R.string.i_know), text(tip, R.id.btn_dialog_center));
        CheckBox box = tip.findViewById(R.id.cb_dialog_checked);
        assertEquals(app.getString(R.string.next_time_not_notify), box.getText().toString());
        // The opt-out box starts checked, so confirming without touching it stops later tips.
        assertTrue(box.isChecked());
        // unchecked: asked again next time
        box.setChecked(false);
        tip.findViewById(R.id.btn_dialog_center).performClick();
        headUnit.askA2dpTip();
        Dialog again = shown(tip);
        again.findViewById(R.id.btn_dialog_center).performClick();
        assertFalse(again.isShowing());
        // Because the default passed here is true, reading false shows that confirming with the
        // box checked wrote false.
        assertFalse(SpUtil.getBoolean(app, "sp_show_switch_a2dp_dialog", true));
        // opted out: no more tips
        headUnit.askA2dpTip();
        // The sleep and idle give a third tip time to appear; the latest dialog staying the same
        // proves none did.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(again, ShadowDialog.getLatestDialog());
    }
}
