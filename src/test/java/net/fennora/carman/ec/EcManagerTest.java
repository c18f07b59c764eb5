/*
 * Exercises the EC manager's connect, auth, disconnect and reconnect, USB accessory and
 * custom-data paths against the simulated head unit from LinkTestBase. Recorder, also used by
 * other tests, implements the QR result, data and status callbacks, turns each into a text event
 * and asserts it arrived on the main looper. connect registers one Recorder for all three roles
 * and starts the link from a QR-style URL. Tests then await events, because the link completes
 * asynchronously. In these assertions status 1 goes with a live link and status 2 with a dropped
 * or stopped one.
 */
package net.fennora.carman.ec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import net.fennora.carman.AccessoryManager;
import net.fennora.carman.common.base.WifiDirectConnectHelper;
import net.fennora.carman.sdk_communication.PxcFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import headunit.HeadUnit;
import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class EcManagerTest extends LinkTestBase {
    /**
     * Shared with the other link tests; its name parameter is the device name reported in the
     * "found" event, and replacing the name and mac gives the unreachable case.
     */
    public static final String URL = "http://example.invalid/down5/262?modelid=32802&action=8&ssid=&pwd=&auth=&mac=02:00:00:00:00:01&name=CAR-000001";

    /** Records every callback as text, checking it comes on the main thread. */
    public static class Recorder implements WifiDirectConnectHelper.OnQrConnectResultListener, EcDataCallback, EcStatusCallback {
        public final List<String> events = new ArrayList<>();

        /**
         * A callback delivered off the main looper fails the assertion inside the callback itself.
         */
        void add(String e) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            events.add(e);
        }

        public void onError(int code, String message) { add("error"); }
        public void onStart() { add("start"); }
        public void onFindDevice(String name) { add("found " + name); }
        public void onConnectSuccess() { add("success"); }
        public boolean showPairDialog() { return false; }
        public boolean showLoadingDialog() { return false; }
        public void onReceiveCarHuid(String huid) { add("huid " + huid); }
        public void onReceiveConnectType(int type) { add("type " + type); }
        public void onReceiveCarName(String name) { add("name " + name); }
        public void onStatusChanged(int status) { add("status " + status); }
    }

    /**
     * One Recorder serves as data, status and QR-result listener, so one list shows the full
     * ordering across all three.
     */
    private Recorder connect(String url) {
        Recorder r = new Recorder();
        EcManager.getManager().setEcDataCallback(r);
        EcManager.getManager().setEcStatusCallback(r);
        EcManager.getManager().connectDevice(url, r);
        return r;
    }

    @Test
    public void connectByUrl() {
        Recorder r = connect(URL);
        await(() -> r.events.contains("success"));
        await(() -> r.events.contains("status 1"));
        // The expected order is: start, device found, head-unit id, connect type 3 for this URL
        // link, name, status 1, and only then success.
        assertEquals(List.of("start", "found CAR-000001", "huid HU-000001", "type 3", "name CAR-000001", "status 1", "success"), r.events);
        assertTrue(EcManager.getManager().isPxcConnected());
        assertEquals(1, EcManager.getManager().getEcStatus());
        assertTrue(headUnit.isPaired());
    }

    @Test
    public void badUrlOrUnreachableHeadUnitGivesError() {
        // An empty URL and a URL missing the link fields fail synchronously: the error is already
        // recorded when connectDevice returns, with no await.
        for (String url : new String[]{"", "http://example.invalid/down5/262?modelid=1&ssid="}) {
            Recorder r = connect(url);
            assertEquals(List.of("error"), r.events);
        }
        // A name and mac that no head unit answers to fail asynchronously, so this one is awaited.
        Recorder other = connect(URL.replace("CAR-000001", "CAR-9").replace("02:00:00:00:00:01", "02:00:00:00:00:09"));
        await(() -> other.events.contains("error"));
        headUnit.stop();
        Recorder r = new Recorder();
        long start = System.currentTimeMillis();
        // The third argument is a timeout in milliseconds; the elapsed-time check shows the error
        // is not reported before 600 ms pass, after which the status is 2.
        EcManager.getManager().connectDevice(URL, r, 600);
        await(() -> r.events.contains("error"));
        assertTrue(System.currentTimeMillis() - start >= 600);
        assertFalse(EcManager.getManager().isPxcConnected());
        assertEquals(2, EcManager.getManager().getEcStatus());
    }

    @Test
    public void unknownHeadUnitAsksForAuth() throws Exception {
        // setup() leaves this activity resumed, and the auth callback must receive it as the top
        // activity.
        Activity top = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> asked = new ArrayList<>();
        EcManager.getManager().setEcAuthCallback((activity, huName, huid) -> {
            assertSame(top, activity);
            asked.add(huName + "/" + huid);
        });
        Recorder refused = connect(URL);
        await(() -> asked.size() == 1);
        assertEquals("CAR-000001/HU-000001", asked.get(0));
        EcManager.getManager().authRefuse("CAR-000001", "HU-000001");
        await(() -> refused.events.contains("error"));
        // Refusing sends an auth-result frame to the head unit whose payload lacks "true", and the
        // link is not made.
        assertFalse(new String(headUnit.awaitFrame(PxcFrame.P2C_AUTH_RESULT, 2000).payload, StandardCharsets.UTF_8).contains("true"));
        assertFalse(EcManager.getManager().isPxcConnected());

        Recorder agreed = connect(URL);
        await(() -> asked.size() == 2);
        EcManager.getManager().authAgree("CAR-000001", "HU-000001");
        await(() -> agreed.events.contains("success"));
        assertTrue(headUnit.isPaired());
        // remembered: the next connect asks no more
        EcManager.getManager().disconnectEc();
        Recorder again = connect(URL);
        await(() -> again.events.contains("success"));
        assertEquals(2, asked.size());
    }

    @Test
    public void disconnectReconnectAndStopPxc() {
        List<Integer> failures = new ArrayList<>();
        // With no head unit linked before, reconnecting fails and reports exactly one failure.
        EcManager.getManager().reconnectedEc(failures::add, 15);
        await(() -> failures.size() == 1); // no head unit yet
        Recorder r = connect(URL);
        await(() -> r.events.contains("success"));
        EcManager.getManager().disconnectEc();
        await(() -> r.events.contains("status 2"));
        assertFalse(EcManager.getManager().isPxcConnected());

        // Once a link has existed, reconnecting restores it without adding a failure.
        EcManager.getManager().reconnectedEc(failures::add, 15);
        await(() -> EcManager.getManager().isPxcConnected());
        assertEquals(1, failures.size());

        // After stopPXC the status is 2 and connects fail until startPXC is called.
        EcManager.getManager().stopPXC();
        assertEquals(2, EcManager.getManager().getEcStatus());
        Recorder stopped = connect(URL);
        await(() -> stopped.events.contains("error"));
        EcManager.getManager().startPXC();
        Recorder started = connect(URL);
        await(() -> started.events.contains("success"));
        // the head unit ends the link
        headUnit.disconnect();
        await(() -> started.events.contains("status 2"));
    }

    @Test
    public void usbAccessoryConnectsWithType1() {
        Recorder r = new Recorder();
        EcManager.getManager().setEcDataCallback(r);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The ACTION_VIEW intent goes in before the accessory attach intent; the accessory link is
        // reported as connect type 1, unlike type 3 for a URL link.
        AccessoryManager.getInstance().onReceiveIntent(activity, new Intent(Intent.ACTION_VIEW), true);
        UsbAccessory accessory = new UsbAccessory("fennora", "car", "head unit", "1", "", "1");
        Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        AccessoryManager.getInstance().onReceiveIntent(activity, attach, true);
        await(() -> r.events.contains("type 1"));
    }

    @Test
    public void customDataBothWays() throws Exception {
        Recorder r = connect(URL);
        await(() -> r.events.contains("success"));
        byte[] editor = "{\"editor\":true}".getBytes(StandardCharsets.UTF_8);
        // sendCustomData returns true while linked, and the head unit's frame carries the same
        // type and bytes.
        assertTrue(EcManager.getCustomProtocolManager().sendCustomData(2, editor));
        PxcFrame frame = headUnit.awaitFrame(PxcFrame.P2C_CUSTOM_DATA, 2000);
        assertEquals(2, frame.customType());
        assertArrayEquals(editor, frame.customData());

        List<String> got = new ArrayList<>();
        EcManager.getCustomProtocolManager().setCustomProtocolCallback((type, data) ->
                got.add(type + ":" + new String(data, StandardCharsets.UTF_8)));
        // Non-ASCII UTF-8 text must round-trip unchanged through the custom-data path.
        headUnit.sendCustomData(7, "车机".getBytes(StandardCharsets.UTF_8));
        await(() -> got.size() == 1);
        assertEquals("7:车机", got.get(0));
        EcManager.getManager().disconnectEc();
        // After disconnecting, the send returns false and no frame reaches the head unit within
        // 200 ms.
        assertFalse(EcManager.getCustomProtocolManager().sendCustomData(2, editor));
        assertNull(headUnit.awaitFrame(PxcFrame.P2C_CUSTOM_DATA, 200));
    }
}
