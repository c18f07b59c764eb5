/*
 * Robolectric tests for JumpProxy's entry points into the car link: resetting the connection,
 * starting it from a USB accessory intent or a scanned link, and forwarding to EcActivity. Each
 * test runs against the head unit endpoint that the base class starts and waits on EcManager's
 * connection state. It then checks either the pairing seen by the head unit or the toasts and
 * started intents on the phone side.
 */
package com.pelriria.sqzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;

import net.fennora.carman.EcActivity;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.sdk_communication.PXCService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class JumpProxyTest extends LinkTestBase {

    @Test
    public void ecActivityInitsAndConnectsThroughTheAccessoryIntent_thenReconnects() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JumpProxy.disableConnect(host); // a fresh start: the next initActivity inits again
        assertFalse(PXCService.getInstance(host).isStarted());

        // An accessory-attached intent carrying a UsbAccessory is what makes EcActivity start the
        // service and link; the head unit then reports itself paired.
        Intent attach = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY,
                new UsbAccessory("fennora", "car", "head unit", "1", "", "1"));
        Robolectric.buildActivity(EcActivity.class, attach).setup();
        assertTrue(PXCService.getInstance(host).isStarted());
        await(() -> EcManager.getManager().isPxcConnected());
        assertTrue(headUnit.isPaired());

        JumpProxy.disableConnect(host);
        assertEquals(2, EcManager.getManager().getEcStatus());
        // status 2: the next start reconnects to the last head unit
        Robolectric.buildActivity(EcActivity.class, new Intent()).setup();
        await(() -> EcManager.getManager().isPxcConnected());
    }

    @Test
    public void qCodeLinkToastsEachStage_andJumpsToEcActivity() {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("fennora://link"));
        Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
        JumpProxy.qCodeLink(net.fennora.carman.ec.EcManagerTest.URL, activity);
        // Waits for the link and for exactly three toasts, one per stage from start to success.
        await(() -> EcManager.getManager().isPxcConnected() && ShadowToast.shownToastCount() == 3);
        for (String stage : new String[]{"开始链接车机投屏，请稍后...", "已经发现设备，准备链接...", "链接成功！！！"}) {
            assertTrue(stage, ShadowToast.showedToast(stage));
        }

        JumpProxy.qCodeLink("", activity);
        // an error while a link is up is not shown
        assertEquals(3, ShadowToast.shownToastCount());
        // Once the link is down, the same empty URL surfaces as an error toast carrying the
        // reason.
        EcManager.getManager().disconnectEc();
        JumpProxy.qCodeLink("", activity);
        assertEquals("连接异常:url is empty。", ShadowToast.getTextOfLatestToast());

        // The jump copies the launch intent's data onto the EcActivity intent; Robolectric only
        // records that intent, so the link stays down.
        JumpProxy.jumpToEcActivity(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EcActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(launch.getData(), next.getData());
        assertFalse(EcManager.getManager().isPxcConnected());
    }
}
