/*
 * Checks AppInfoUtil's memory figures, the phone description it builds as JSON, and the app's own
 * name, with the inputs set through Robolectric shadows.
 */
package net.fennora.carman.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import net.fennora.carman.common.base.MainApplication;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class AppInfoUtilTest {

    @Test
    public void ramPhoneInfoAndAppName() throws Exception {
        Application app = MainApplication.getInstance();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1_500_000_000L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertEquals(1_500_000_000L, AppInfoUtil.getAvailRam(app));
        // The string uses decimal gigabytes with two places: 1,500,000,000 / 1,000,000,000 gives
        // 1.50.
        assertEquals("1.50 GB", AppInfoUtil.getAvailRamStr(app));
        // this machine's MemTotal, in kB
        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).stream().filter(l -> l.startsWith("MemTotal:")).findFirst().get();
        assertEquals(Long.parseLong(memTotal.replaceAll("\\D", "")), AppInfoUtil.getTotalRam());

        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setBrand("Redmi");
        ShadowBuild.setModel("23049RAD8C");
        BluetoothAdapter.getDefaultAdapter().setName("我的手机");
        // without the Bluetooth permission the name stays out
        JSONObject info = AppInfoUtil.getPhoneInfo();
        // The keys come in this fixed order, and SDK_INT is a number, not a string.
        assertEquals("{\"VERSION.MANUFACTURER\":\"Xiaomi\",\"VERSION.BRAND\":\"Redmi\",\"MODEL\":\"23049RAD8C\",\"VERSION.SDK_INT\":"
                + Build.VERSION.SDK_INT + "}", info.toString());
        assertFalse(info.has("phoneName"));
        // Once BLUETOOTH_CONNECT is granted, the adapter name set above appears as phoneName.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("我的手机", AppInfoUtil.getPhoneInfo().getString("phoneName"));

        assertEquals(app.getString(com.pelriria.sqzx.R.string.app_name), AppInfoUtil.getSelfAppName(app).toString());
    }
}
