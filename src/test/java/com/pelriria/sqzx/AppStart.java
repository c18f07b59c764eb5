package com.pelriria.sqzx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.common.base.mirror.VirtualScreenRootManager;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import headunit.HeadUnit;
import headunit.LinkTestBase;

/**
 * The app's start in Robolectric, its host here: `mvn test -Dtest=AppStart` starts each launcher
 * activity of the manifest as a user does, idles the main looper and writes what the screen shows
 * to target/screens/&lt;Activity&gt;.png; then the car's screen (CarScreen.png) while the stand-in
 * head unit shows the phone's virtual screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void startLaunchers() throws IOException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
            Intent intent = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(activityClass(info.activityInfo.name), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            writePng(activity.getWindow().getDecorView(), info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        }
        EcManager.getManager().onDestroy(); // the console inits the library; the next start inits it anew
    }

    /** The car's screen while the stand-in head unit shows the phone's virtual screen. */
    @Test
    public void carScreen() throws Exception {
        HeadUnit unit = new HeadUnit(0, HeadUnit.defaultClientInfo().put("virtualScreen", true));
        try {
            SpUtil.put(RuntimeEnvironment.getApplication(), "pxc_port", unit.getPort());
            EcManager.getManager().init();
            EcManager.getManager().setEcAuthCallback(null); // the console's pairing prompt would wait for a tap
            EcManager.getManager().connectDevice(EcManagerTest.URL, new EcManagerTest.Recorder());
            LinkTestBase.await(() -> VirtualScreenRootManager.get().getVirtualScreenRootView(MediaProjectService.getInstance().getDefaultDisplayId()) != null);
            assertTrue(unit.awaitFrame(PxcFrame.P2C_EC_STATUS, 5000).text().contains("3"));
            writePng(VirtualScreenRootManager.get().getVirtualScreenRootView(MediaProjectService.getInstance().getDefaultDisplayId()), "CarScreen");
        } finally {
            EcManager.getManager().onDestroy();
            unit.stop();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void writePng(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens", name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
        System.out.println("screen: " + png.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
