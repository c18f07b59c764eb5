/*
 * Drives AdbGuideManager's phantom-process check and fix through a connected head unit that runs
 * the phone's shell commands, with a script in a temporary folder acting as the settings program.
 * Each check posts one callback, which is collected as text in a queue and polled with a timeout
 * because it may arrive after the call returns. The test runs in this order: no twin-space file,
 * then the dumpsys/device_config path chosen by Build values, then the settings path with a read,
 * a write and a second read, then a reply slower than 2 s. Last, on a USB link with a car screen,
 * it shows the dialog asking to turn USB debugging off, which closes only when ADB_ENABLED becomes
 * 0.
 */
package net.fennora.carman.utils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import net.fennora.carman.AccessoryManager;
import net.fennora.carman.common.R;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.mirror.MirrorStandardDialog;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.sdk_communication.PxcFrame;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class AdbGuideManagerTest extends LinkTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final AdbGuideManager.Callback callback = new AdbGuideManager.Callback() {
        public void checkNeedModify(boolean need) { results.add("need " + need); }
        public void modifyFinished() { results.add("finished"); }
    };

    /** The next shell command the head unit was asked to run. */
    private String shellCmd() throws Exception {
        // Returns the "cmd" field of the next shell-command frame, or null when none comes within
        // 3 s.
        PxcFrame frame = headUnit.awaitFrame(PxcFrame.P2C_ADB_SHELL_CMD, 3000);
        return frame == null ? null : new JSONObject(frame.text()).getString("cmd");
    }

    @Test
    public void checksAndModifiesThroughTheHeadUnitsShell_thenAsksToTurnUsbDebuggingOff() throws Exception {
        Application app = MainApplication.getInstance();
        // the phone's settings program for the head unit's shell: global settings kept in files
        File bin = tmp.newFolder("bin");
        File settings = new File(bin, "settings");
        // Traced: "settings put global X false" writes false into a file named X, and "settings
        // get global X" prints that file, or null while X has not been written. When a file named
        // slow is present, the script first sleeps 3 s.
        Files.writeString(settings.toPath(), "#!/bin/sh\nd=$(dirname \"$0\")\n[ -f \"$d/slow\" ] && sleep 3\n"
                + "if [ \"$1\" = put ]; then echo \"$4\" > \"$d/$3\"; elif [ -f \"$d/$3\" ]; then cat \"$d/$3\"; else echo null; fi\n");
        assertTrue(settings.setExecutable(true));
        // The head unit's shell looks for programs in this folder, so the settings commands below
        // run the script.
        headUnit.shellBin = bin;
        EcManagerTest.Recorder r = new EcManagerTest.Recorder();
        EcManager.getManager().setEcStatusCallback(r);
        EcManager.getManager().connectDevice(EcManagerTest.URL, r);
        await(() -> r.events.contains("success"));
        AdbGuideManager guide = AdbGuideManager.getInstance();

        // no twin space (VM): nothing is asked, no answer
        guide.checkNeedModifyPhantomProcess(callback);
        assertNull(headUnit.awaitFrame(PxcFrame.P2C_ADB_SHELL_CMD, 500));
        assertTrue(results.isEmpty());
        File rom = new File(app.getFilesDir(), "vm/system/rom.prop");
        // Once this file exists, the later checks send commands instead of returning silently.
        assertTrue(rom.getParentFile().mkdirs() && rom.createNewFile());

        // a device sent down the API 31 path: dumpsys / device_config, absent here
        ShadowBuild.setManufacturer("OnePlus");
        ShadowBuild.setBrand("OnePlus");
        ShadowBuild.setModel("MT2110");
        // dumpsys is not available to the script's shell, so the check answers that a change is
        // needed.
        guide.checkNeedModifyPhantomProcess(callback);
        assertEquals("/system/bin/dumpsys activity settings | grep max_phantom_processes", shellCmd());
        assertEquals("need true", results.poll(5, SECONDS));
        guide.modifyPhantomProcess(callback);
        assertEquals("/system/bin/device_config put activity_manager max_phantom_processes 2147483647", shellCmd());
        // After a modify call, the two device_config commands come in this order.
        assertEquals("/system/bin/device_config set_sync_disabled_for_tests persistent", shellCmd());
        assertEquals("finished", results.poll(5, SECONDS));
        // Restoring the default Build values sends the following checks down the settings path.
        ShadowBuild.reset();

        // API 35: the global setting, read, written, read again
        guide.checkNeedModifyPhantomProcess(callback);
        assertEquals("settings get global settings_enable_monitor_phantom_procs", shellCmd());
        // The unset setting reads as null, which counts as needing a change and also stores true
        // in the guide preference.
        assertEquals("need true", results.poll(5, SECONDS));
        assertTrue(SpUtil.getBoolean(app, "sp_need_show_adb_guide", false));
        guide.modifyPhantomProcess(callback);
        assertEquals("settings put global settings_enable_monitor_phantom_procs false", shellCmd());
        assertEquals("finished", results.poll(5, SECONDS));
        guide.checkNeedModifyPhantomProcess(callback);
        // The script now returns false, the value that modify wrote, so no change is needed.
        assertEquals("need false", results.poll(5, SECONDS));

        // a reply later than 2 s counts as "needs modifying"
        File slow = new File(bin, "slow");
        assertTrue(slow.createNewFile());
        long start = System.currentTimeMillis();
        guide.checkNeedModifyPhantomProcess(callback);
        assertEquals("need true", results.poll(5, SECONDS));
        // The 3 s sleep outlasts the 2 s limit, so the answer arrives after at least 2000 ms and
        // reports that a change is needed.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertTrue(slow.delete());
        guide.checkNeedModifyPhantomProcess(callback);
        assertEquals("need false", results.poll(5, SECONDS));
        // Because the default passed here is true, reading false proves the check wrote false into
        // the preference.
        assertFalse(SpUtil.getBoolean(app, "sp_need_show_adb_guide", true));
        EcManager.getManager().disconnectEc();

        // no guide needed: a USB link that shows the car screen asks to turn USB debugging off
        headUnit.getClientInfo().put("virtualScreen", true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UsbAccessory accessory = new UsbAccessory("fennora", "car", "head unit", "1", "", "1");
        AccessoryManager.getInstance().onReceiveIntent(activity,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory), true);
        await(() -> ShadowDialog.getLatestDialog() instanceof MirrorStandardDialog && ShadowDialog.getLatestDialog().isShowing());
        MirrorStandardDialog dialog = (MirrorStandardDialog) ShadowDialog.getLatestDialog();
        assertEquals("为了您的隐私安全和互联体验，请关闭手机USB调试模式", ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
        await(() -> r.events.contains("status 3"));
        // Reaching status 3 must not dismiss the USB debugging dialog.
        assertTrue(dialog.isShowing()); // not closed by the link nor the projection
        dialog.findViewById(R.id.btn_dialog_enter).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        // it stays while USB debugging is on, and closes once it is off
        guide.updateNeedShowAdbGuideSP(0);
        MirrorStandardDialog again = (MirrorStandardDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        ContentResolver cr = app.getContentResolver();
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 1);
        // The change is announced by hand so that observers of the ADB setting's URI run once the
        // main looper idles.
        cr.notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isShowing());
        Settings.Global.putInt(cr, Settings.Global.ADB_ENABLED, 0);
        cr.notifyChange(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isShowing());
    }
}
