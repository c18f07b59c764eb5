/*
 * Robolectric tests for three EcUtils helpers: turning byte counts into size text, switching
 * Bluetooth off, and forwarding phone signal changes to a connected head unit. Before each test
 * the base class starts the head unit endpoint and inits the EC manager. The signal test first
 * links to the head unit through the manager, then drives the shadow telephony manager and reads
 * the frames the head unit receives. Idling the main looper after each step lets posted listener
 * work run before the assertions.
 */
package com.pelriria.sqzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.sdk_communication.PxcFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Locale;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class EcUtilsTest extends LinkTestBase {

    @Test
    public void formatFileSizeKeepsItsExamples() {
        // Fixes the locale so the decimal separator in the expected strings is a dot.
        Locale.setDefault(Locale.US);
        Context ctx = RuntimeEnvironment.getApplication();
        // 1536 / 1024 = 1.5, printed with two decimals; 5000000 / 1048576 ≈ 4.768, which rounds to
        // 4.77 in MB.
        assertEquals("1.50KB", EcUtils.formatFileSize(ctx, 1536));
        assertEquals("4.77MB", EcUtils.formatFileSize(ctx, 5000000));
        // Exactly 1024 stays in bytes, so KB begins only above 1024. 204800 is a whole 200 KB and
        // shows no decimals, while zero bytes still shows two, and a null context gives an empty
        // string.
        assertEquals("1024B", EcUtils.formatFileSize(ctx, 1024));
        assertEquals("200KB", EcUtils.formatFileSize(ctx, 204800));
        assertEquals("0.00B", EcUtils.formatFileSize(ctx, 0));
        assertEquals("", EcUtils.formatFileSize(null, 1));
    }

    @Test
    public void bluetoothIsSwitchedOffOnlyWithTheGrantAndAnAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        EcUtils.setBluetoothEnabled(activity, false);
        assertTrue(adapter.isEnabled()); // no BLUETOOTH_CONNECT
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        EcUtils.setBluetoothEnabled(activity, false);
        assertFalse(adapter.isEnabled());
        // Marks Bluetooth as unsupported so the default adapter lookup yields null; the test
        // passes as long as the next call does not throw.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        EcUtils.setBluetoothEnabled(activity, false); // no adapter: nothing happens
    }

    @Test
    public void signalChangesReachTheHeadUnitUntilStopped() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        EcManagerTest.Recorder r = new EcManagerTest.Recorder();
        // Links to the head unit first so signal frames have a channel to travel on; "success" on
        // the recorder marks the link as up.
        net.fennora.carman.ec.EcManager.getManager().connectDevice(EcManagerTest.URL, r);
        await(() -> r.events.contains("success"));
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
        EcUtils.startPhoneSignalListen(ctx);
        // Idles so the listener registration posted by startPhoneSignalListen takes effect before
        // a strength change is pushed.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the LTE part carries real readings; the other technologies get default objects. The
        // expected level is read back from this object, so the test follows the platform's own
        // level rules rather than a fixed number.
        SignalStrength strength = new SignalStrength(new android.telephony.CellSignalStrengthCdma(),
                new android.telephony.CellSignalStrengthGsm(), new android.telephony.CellSignalStrengthWcdma(),
                new android.telephony.CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(-60, -85, -7, 200, 15, 0), new android.telephony.CellSignalStrengthNr());
        int level = strength.getLevel();
        telephony.setSignalStrength(strength);
        shadowOf(Looper.getMainLooper()).idle();
        // The frame body is JSON holding the level and a fixed maximum of 4.
        PxcFrame frame = headUnit.awaitFrame(PxcFrame.P2C_PHONE_SIGNAL, 2000);
        assertNotNull(frame);
        assertEquals("{\"level\":" + level + ",\"max\":4}", frame.text());

        // After stopping, the same strength change must produce no frame; awaitFrame returns null
        // once its 300 ms wait runs out.
        EcUtils.stopPhoneSignalListen(ctx);
        shadowOf(Looper.getMainLooper()).idle();
        telephony.setSignalStrength(strength);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(headUnit.awaitFrame(PxcFrame.P2C_PHONE_SIGNAL, 300));
    }
}
