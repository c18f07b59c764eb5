/*
 * Drives the EC manager's Bluetooth connect manager with system Bluetooth broadcasts and adapter
 * states under Robolectric, and checks what reaches its two callbacks. listen installs a status
 * callback and an event callback that both append text to one events list, so the order across the
 * two callbacks is kept. The first test shows that an ACL connect is reported only after a delay,
 * and which adapter state changes pass through. The second walks checkConnect2EcWithBluetooth
 * through a disabled adapter, a denied permission and a success, where the success also brings the
 * car link up.
 */
package net.fennora.carman.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import net.fennora.carman.ec.bluetooth.BluetoothConnectStatusCallback;
import net.fennora.carman.ec.bluetooth.BluetoothEventCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest extends LinkTestBase {
    /**
     * Shared by both callbacks so that one list shows their combined order.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Must run before any broadcast or check, since events only arrive through the callbacks set
     * here.
     */
    private void listen() {
        EcManager.getBluetoothConnectManager().setBluetoothConnectStatusCallback(new BluetoothConnectStatusCallback() {
            public void onBluetoothDeviceConnected(BluetoothDevice d) { events.add("connected " + d.getAddress()); }
            public void onBluetoothDeviceDisconnect(BluetoothDevice d) { events.add("disconnect " + d.getAddress()); }
            public void onBluetoothStatusChanged(boolean isOpen) { events.add("open " + isOpen); }
        });
        EcManager.getBluetoothConnectManager().setBluetoothEventCallback(new BluetoothEventCallback() {
            public void onReceiveRequestBluetoothPermission(String name) { events.add("permission " + name); }
            public void onReceiveRequestBluetoothEnable(String name) { events.add("enable " + name); }
            public void onReceiveBluetoothIsConnected(boolean connected) { events.add("networked " + connected); }
        });
    }

    @Test
    public void broadcastsReachTheStatusCallback() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        listen();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Nothing has arrived after 100 ms of main-looper time but it has after 120 ms, so the
        // connect report is posted with a delay between those two bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(List.of("connected 00:11:22:33:44:55"), events);

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // STATE_OFF yields "open false", while STATE_TURNING_ON adds no event at all, as the
        // expected list shows.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // idle runs only the tasks that are already due without moving the clock forward, so the
        // disconnect is reported at once, unlike the delayed connect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("connected 00:11:22:33:44:55", "open false", "disconnect 00:11:22:33:44:55"), events);
    }

    @Test
    public void checkConnectAsksForWhatIsMissingThenNetworks() {
        listen();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // 1 means the adapter is off and triggers the enable request; 2 means BLUETOOTH_CONNECT is
        // missing and triggers the permission request; 0 means both are in place and networking
        // starts.
        assertEquals(1, EcManager.getBluetoothConnectManager().checkConnect2EcWithBluetooth());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(2, EcManager.getBluetoothConnectManager().checkConnect2EcWithBluetooth());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals(0, EcManager.getBluetoothConnectManager().checkConnect2EcWithBluetooth());
        // Networking finishes asynchronously after the 0 return, hence the wait before checking
        // the car link.
        await(() -> events.contains("networked true"));
        assertTrue(EcManager.getManager().isPxcConnected());
        // The enable and permission events carry an empty name.
        assertEquals(List.of("enable ", "permission ", "networked true"), events);
    }
}
