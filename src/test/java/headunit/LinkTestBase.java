package headunit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.utils.SpUtil;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in head unit on a free port of this machine, points the link setting at it
 * and inits the EC facade; tears both down after each test.
 */
public abstract class LinkTestBase {
    protected HeadUnit headUnit;

    @Before
    public void startHeadUnit() throws Exception {
        headUnit = new HeadUnit(0, HeadUnit.defaultClientInfo());
        SpUtil.put(MainApplication.getInstance(), "pxc_port", headUnit.getPort());
        EcManager.getManager().init();
    }

    @After
    public void stopHeadUnit() {
        EcManager manager = EcManager.getManager();
        manager.setEcAuthCallback(null);
        manager.setEcDataCallback(null);
        manager.setEcStatusCallback(null);
        manager.onDestroy();
        headUnit.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
