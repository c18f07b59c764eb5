package net.fennora.carman.common.bluetoothpair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import net.fennora.carman.EcActivity;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest extends LinkTestBase {
    private static final List<String> TAGS = List.of("BluetoothAutoLinkHelper", "VoiceBridge", "MusicControlManager");
    private final Application app = MainApplication.getInstance();
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:01");

    /** What the helper, voice and music were told since the last call. */
    private static List<String> told() {
        List<String> told = ShadowLog.getLogs().stream().filter(l -> TAGS.contains(l.tag))
                .map(l -> l.tag + ": " + l.msg).collect(Collectors.toList());
        ShadowLog.clear();
        return told;
    }

    /** Sends the broadcast; its work comes 100 ms later. */
    private List<String> broadcast(Intent intent) {
        app.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(List.of(), told());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        return told();
    }

    @Test
    public void ecActivityHearsBluetoothForTheHelperVoiceAndMusic() throws Exception {
        // an EcActivity another test left alive keeps the shared "registered" flag set
        Field registered = BluetoothReceiver.class.getDeclaredField("registered");
        registered.setAccessible(true);
        registered.set(null, false);
        EcManagerTest.Recorder r = new EcManagerTest.Recorder();
        EcManager.getManager().setEcStatusCallback(r);
        EcManager.getManager().connectDevice(EcManagerTest.URL, r);
        await(() -> r.events.contains("success"));
        ActivityController<EcActivity> ec = Robolectric.buildActivity(EcActivity.class).setup();
        ShadowLog.clear();

        // the link is up and the car no DA product: a drop closes the speech dialog
        assertEquals(List.of("MusicControlManager: bluetooth disconnected, playing false",
                "VoiceBridge: dismissSpeechDialog", "VoiceBridge: onBlueToothReConnect false"),
                broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)));

        // an ACL link while the car link is down links the last head unit again (now a DA car)
        headUnit.getClientInfo().put("daProduct", true);
        EcManager.getManager().disconnectEc();
        await(() -> r.events.contains("status 2"));
        assertEquals(List.of("BluetoothAutoLinkHelper: onAclConnected, car linked false",
                "VoiceBridge: onBlueToothReConnect true", "MusicControlManager: bluetooth connected, playing false"),
                broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)));
        await(() -> r.events.lastIndexOf("status 1") > r.events.indexOf("status 2"));

        // Bluetooth switched off: a DA car keeps the speech dialog; music is not told
        assertEquals(List.of("VoiceBridge: onBlueToothReConnect false"), broadcast(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)));

        // a pairing request stops the discovery only with the permissions held
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.startDiscovery();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adapter.isDiscovering());

        // gone with the activity
        ec.destroy();
        assertEquals(List.of(), broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)));
    }
}
