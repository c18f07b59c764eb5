/*
 * Checks how AppCommonUtils launches installed apps from the phone page and what it then tells the
 * linked head unit. The first test opens an app and then pauses EcActivity; only after that pause,
 * with the main looper drained, does an orientation frame reach the car. At that point
 * ActivityStackManager resets its opened page to -1 and records the opened package. The second
 * test shows a locked phone refusing with a toast, and the third covers the name, presence and
 * info lookups against apps installed through TxzAppToolsTest.install.
 */
package net.fennora.carman.thirdapp.util;

import static net.fennora.carman.thirdapp.present.TxzAppToolsTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.EcActivity;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.thirdapp.entity.AppInfo;
import net.fennora.carman.thirdapp.present.TxzAppToolsTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class AppCommonUtilsTest extends LinkTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The next orientation the car is told that differs from the one before. */
    private int nextOrientation(int previous) throws Exception {
        while (true) {
            PxcFrame frame = headUnit.awaitFrame(PxcFrame.P2C_ORIENTATION, 5000);
            assertNotNull(frame);
            int orientation = new JSONObject(frame.text()).getInt("orientation");
            if (orientation != previous) return orientation;
        }
    }

    @Test
    public void openAppLaunchesAndSetsCarOrientationAfterPause() throws Exception {
        install("com.example.game", "赛车", true);
        install("com.example.reader", "微信 读书", false);
        TxzAppToolsTest.connect(headUnit);
        ActivityController<EcActivity> page = Robolectric.buildActivity(EcActivity.class).setup();

        AppCommonUtils.openApp(page.get(), "com.example.game");
        assertEquals("com.example.game", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Nothing is sent while the page is still in front; a frame within 300 ms here would mean
        // openApp reported an orientation before the pause.
        assertNull(headUnit.awaitFrame(PxcFrame.P2C_ORIENTATION, 300));
        page.pause();
        // Idling runs the work that the pause posted to the main looper, and that work is what
        // sends the orientation frame.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, nextOrientation(0));
        assertEquals(-1, ActivityStackManager.getInstance().getOpenedPage());

        page.resume();
        AppCommonUtils.openApp(page.get(), "com.example.reader");
        page.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, nextOrientation(100));
        assertEquals("com.example.reader", ActivityStackManager.getInstance().getOpenedPackageName());
    }

    @Test
    public void lockedScreenRefusesWithToast() {
        install("com.example.reader", "微信 读书", false);
        ActivityController<EcActivity> page = Robolectric.buildActivity(EcActivity.class).setup();
        // Setting a page number beforehand lets the test show that the refused open still clears
        // it back to -1.
        ActivityStackManager.getInstance().setOpenedPage(7);
        TxzAppToolsTest.setLocked(true);
        AppCommonUtils.openApp(page.get(), "com.example.reader");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("锁屏状态下不支持该操作，请先解锁手机", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, ActivityStackManager.getInstance().getOpenedPage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lookups() {
        install("com.example.reader", "微信 读书", false);
        assertEquals("微信 读书", AppCommonUtils.getAppName(app, "com.example.reader"));
        // An unknown package gives an empty name, not null.
        assertEquals("", AppCommonUtils.getAppName(app, "com.example.none"));
        assertTrue(AppCommonUtils.isAppExist("com.example.reader", app));
        assertFalse(AppCommonUtils.isAppExist("com.example.none", app));
        // The cached check matches the package name regardless of letter case.
        assertTrue(AppCommonUtils.isAppExistByCache("COM.EXAMPLE.READER", app));
        assertFalse(AppCommonUtils.isAppExistByCache("com.example.none", app));
        AppInfo info = AppCommonUtils.getAppInfoFromPackageName(app, "com.example.reader");
        assertEquals("微信 读书", info.getName());
        assertNull(AppCommonUtils.getAppInfoFromPackageName(app, "com.example.none"));
        assertEquals("更多应用", AppCommonUtils.getMoreAppTitle());
    }
}
