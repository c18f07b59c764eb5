/*
 * Tests voice commands handled by TxzAppTools against the VoiceEngine, the installed-app list and
 * the linked head unit. The wake words open car pages, open or exit apps, and enter the twin
 * space. When the phone is locked, opening an app is refused with a spoken reply. The public
 * static helpers install, broadcast, connect, setLocked and spoke are shared with other test
 * classes. nextPage and poll read the phone-to-car open-page frames that headUnit receives and
 * decode which page was opened or closed.
 */
package net.fennora.carman.thirdapp.present;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import net.fennora.carman.EcActivity;
import net.fennora.carman.common.R;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.speech.engine.EngineManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import headunit.HeadUnit;
import headunit.LinkTestBase;
import voiceengine.VoiceEngine;

/** TxzAppTools through the voice engine stand-in, the app list and the stand-in head unit. */
@RunWith(RobolectricTestRunner.class)
public class TxzAppToolsTest extends LinkTestBase {
    /**
     * The test app's package. Its label "微信 读书" contains a space that the voice commands leave
     * out.
     */
    static final String READER = "com.example.reader";

    /** Installs an app with a launcher activity and broadcasts it as the system does. */
    public static void install(String pkg, String label, boolean landscape) {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        // nonLocalizedLabel gives the app's label without a string resource.
        info.nonLocalizedLabel = label;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = pkg;
        activity.name = pkg + ".Main";
        activity.applicationInfo = info;
        activity.screenOrientation = landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = info;
        // Package, activity and a MAIN/LAUNCHER filter are all registered, so a query for launcher
        // activities returns the app.
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, activity.name), filter);
        // The broadcast comes after registration, so receivers that query the package manager
        // already find the app.
        broadcast(Intent.ACTION_PACKAGE_ADDED, pkg);
    }

    static void broadcast(String action, String pkg) {
        // The package is sent as a "package:" URI. Idling the looper makes registered receivers
        // run before the helper returns.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Links to the head unit, whose car then shows its home page: the app names become wake words. */
    public static void connect(HeadUnit headUnit) throws Exception {
        EcManagerTest.Recorder r = new EcManagerTest.Recorder();
        // Connects to EcManagerTest.URL and waits until the recorder has seen "success" before
        // showing the car's home page.
        EcManager.getManager().connectDevice(EcManagerTest.URL, r);
        await(() -> r.events.contains("success"));
        headUnit.showPage(0);
        await(() -> VoiceEngine.get().getCommands().contains("平行世界"));
    }

    public static void setLocked(boolean locked) {
        // Sets the keyguard state through the KeyguardManager shadow, which the lock checks in the
        // tests read.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
    }

    public static boolean spoke(String text) {
        // Only log lines of tag VoiceEngine that end in "): " plus the exact text count, so a
        // longer reply that merely contains the text does not match.
        return ShadowLog.getLogsForTag("VoiceEngine").stream().anyMatch(l -> l.msg.endsWith("): " + text));
    }

    /** The page the phone asked the car to open next (negative: closed). */
    private int nextPage() throws Exception {
        // Waits for an open-page frame with a timeout of 5000. A missing frame fails the test
        // instead of returning a page.
        PxcFrame frame = headUnit.awaitFrame(PxcFrame.P2C_OPEN_PAGE, 5000);
        assertNotNull(frame);
        JSONObject json = new JSONObject(frame.text());
        // Example: {"open":false,"page":103} gives -103, while an open request for the same page
        // gives 103.
        return json.getBoolean("open") ? json.getInt("page") : -json.getInt("page");
    }

    private void installTwinSpace() throws Exception {
        // The twin-space tests create files/vm/system/rom.prop containing "version=1" before
        // connecting.
        File prop = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vm/system/rom.prop");
        prop.getParentFile().mkdirs();
        Files.write(prop.toPath(), "version=1\n".getBytes());
    }

    /** Clicks OK on the safe-drive dialog and returns the package of the app it started. */
    private static String confirmAndGetStarted() {
        // The latest dialog must be showing. Clicking its enter button and idling starts the app,
        // whose package is taken from the next started activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_dialog_enter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity also removes that intent from the shadow's queue, so each call
        // sees only activities started after the previous check.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName();
    }

    @Test
    public void wakeWordsOpenPagesTwinSpaceAndApps() throws Exception {
        install(READER, "微信 读书", false);
        installTwinSpace();
        connect(headUnit);
        VoiceEngine engine = VoiceEngine.get();
        // Words and page numbers pair up by index. Passing the word as the assertion message names
        // the failing command.
        String[] words = {"电话", "打开QQ音乐", "喜马拉雅", "本地音乐", "网络电台", "对讲", "互联设置"};
        int[] pages = {103, 12, 11, 14, 13, 4, 16};
        for (int i = 0; i < words.length; i++) {
            engine.input(words[i]);
            assertEquals(words[i], pages[i], nextPage());
        }
        // 平行世界 opens page 100. The car is then sent back home, and the test waits until the engine
        // reports the home app page before trying an app name.
        engine.input("平行世界");
        assertEquals(100, nextPage());
        headUnit.showPage(0);
        await(() -> EngineManager.getInstance().isHomeAppPage());

        // The name is registered without its space; the car is home, so it offers to open the app.
        Robolectric.buildActivity(EcActivity.class).setup();
        // The spoken name omits the space of the label "微信 读书" yet still matches the app. The
        // launched package is READER.
        engine.input("微信读书");
        assertEquals(READER, confirmAndGetStarted());

        // With the phone locked, the same name only produces the spoken refusal. The latest
        // dialog, the one confirmed above, stays closed, so no new confirm dialog appeared.
        setLocked(true);
        engine.input("微信读书");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spoke("手机已锁屏，请先解锁手机再打开应用"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dialogRefusesAppsWhenLockedAndEntersTwinSpace() throws Exception {
        install(READER, "微信 读书", false);
        installTwinSpace();
        connect(headUnit);
        VoiceEngine engine = VoiceEngine.get();
        // The same refusal applies inside a woken voice dialog, and the dialog is closed
        // afterwards.
        setLocked(true);
        engine.wakeUp();
        engine.input("打开微信读书");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(spoke("手机已锁屏，请先解锁手机再打开应用"));
        assertFalse(engine.isDialogOpen());
        setLocked(false);

        // After the reply the car is asked to show the phone; page 100 opens once it does.
        engine.wakeUp();
        engine.input("打开平行世界");
        // A one-element array lets the lambda store the polled frame for the assertions after
        // await.
        PxcFrame[] page = new PxcFrame[1];
        await(() -> {
            // Each round advances looper time by 100 ms so the delayed page request can be posted,
            // then polls without waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (page[0] = poll(PxcFrame.P2C_OPEN_PAGE)) != null;
        });
        assertTrue(spoke("好的，正在进入平行世界"));
        // The EcManager status is expected to be 3 once the open-page frame has arrived.
        assertEquals(3, EcManager.getManager().getEcStatus());
        assertEquals(100, new JSONObject(page[0].text()).getInt("page"));
    }

    /**
     * A zero timeout makes this a non-blocking check. The interrupt is wrapped in an
     * AssertionError so poll fits a BooleanSupplier, which cannot throw checked exceptions.
     */
    private PxcFrame poll(int cmd) {
        try {
            return headUnit.awaitFrame(cmd, 0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void engineAppSearchOpensAndExitsPagesAndApps() throws Exception {
        install(READER, "微信 读书", false);
        connect(headUnit);
        VoiceEngine engine = VoiceEngine.get();
        // Each pair is a phrase and the expected page. Opening the phone page gives 103, and
        // exiting it gives -103.
        String[][] talk = {{"打开电话", "103"}, {"退出电话", "-103"}};
        for (String[] t : talk) {
            engine.wakeUp();
            engine.input(t[0]);
            assertEquals(Integer.parseInt(t[1]), nextPage());
        }
        engine.wakeUp();
        engine.input("打开设置");
        // 打开设置 starts the system settings action on the phone and sends no page to the car.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        engine.wakeUp();
        engine.input("打开天气预报");
        shadowOf(Looper.getMainLooper()).idle();
        // A name that matches no installed app only gets the spoken "not found" reply.
        assertTrue(spoke("没有找到天气预报"));

        // A part of the name finds the app; its dialog waits until the voice dialog closed.
        Robolectric.buildActivity(EcActivity.class).setup();
        engine.wakeUp();
        engine.input("打开读书");
        // The partial name 读书 finds the app through a search that the engine logs as a JSON list
        // of name and package.
        assertTrue(ShadowLog.getLogsForTag("VoiceEngine").stream().anyMatch(l ->
                l.msg.equals("search 读书: [{\"name\":\"微信 读书\",\"pkg\":\"" + READER + "\"}]")));
        shadowOf(Looper.getMainLooper()).idle();
        // The voice dialog must already be closed when the app's confirm dialog is clicked.
        assertFalse(engine.isDialogOpen());
        assertEquals(READER, confirmAndGetStarted());
    }

    @Test
    public void appNamesFollowCarHomeAndPackages() throws Exception {
        connect(headUnit);
        VoiceEngine engine = VoiceEngine.get();
        // A landscape app installed after connecting reaches the engine's app list as soon as its
        // broadcast is handled.
        install("com.example.music", "音乐盒", true);
        assertTrue(engine.getApps().stream().anyMatch(a -> a[1].equals("com.example.music")));
        // The app name becomes a command word only after the car leaves home (page 5) and returns
        // to page 0. The built-in words stay registered alongside it.
        headUnit.showPage(5);
        headUnit.showPage(0);
        await(() -> engine.getCommands().contains("音乐盒"));
        assertTrue(engine.getCommands().containsAll(List.of("平行世界", "电话")));

        // Deleting the package and broadcasting the removal takes the app off the engine's list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.music");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.music");
        assertFalse(engine.getApps().stream().anyMatch(a -> a[1].equals("com.example.music")));
    }
}
