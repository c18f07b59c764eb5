/*
 * Drives the home tile grid (MirrorPalaceGridView) under Robolectric, on the phone host and on the
 * car's virtual screen, and checks which tile keys it shows as config, talkie state, mirroring
 * state, VM apps, theme and touch change. The static helpers build the phone grid from a fresh
 * EcActivity, open the car grid by connecting and sending a virtual-screen frame from the
 * inherited headUnit, and find a tile by paging the pager until its key shows up. tile(), phone(),
 * car(), connect() and idle() are public, so other tests such as the map test reuse them. Delayed
 * rebuilds run as main-looper tasks, so tests either idle or advance that looper, or poll with the
 * inherited await. Tests that change the custom-made config set configChanged, and reset() then
 * restores an empty one, along with day theme, talkie off and no SDK config.
 */
package net.fennora.carman.mirror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.fennora.carman.EcActivity;
import net.fennora.carman.bridge.VMBridge;
import net.fennora.carman.common.CustomMadeManager;
import net.fennora.carman.common.base.ImDispatcher;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.common.base.mirror.VirtualScreenRootManager;
import net.fennora.carman.config.KeyConfig;
import net.fennora.carman.config.ThirdKeyConfig;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.ec.R;
import net.fennora.carman.ec.twinspace.TwinSpaceAppStatus;
import net.fennora.carman.ec.twinspace.TwinSpaceManager;
import net.fennora.carman.ec.twinspace.TwinSpaceUninstallCallback;
import net.fennora.carman.mirror.presenter.PalaceGridThirdAppHelper;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;
import net.fennora.carman.thirdapp.present.TxzAppToolsTest;
import net.fennora.carman.utils.SpUtil;
import net.fennora.carman.view.PalaceGridIndicatorView;
import net.fennora.custom.home.palace_grid.PalaceGrid;
import net.fennora.custom.home.palace_grid.PalaceGridHolder;
import net.fennora.custom.home.palace_grid.PalaceGridItemView;
import net.fennora.custom.home.palace_grid.PalaceGridLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import configserver.ConfigServer;
import headunit.HeadUnit;
import headunit.LinkTestBase;
import talkieserver.TalkieServer;
import vmengine.RomServer;
import voiceengine.VoiceEngine;

/** The home grid through its hosts (EcActivity, the car's virtual screen) and the stand-in head unit. */
@RunWith(RobolectricTestRunner.class)
public class MirrorPalaceGridViewTest extends LinkTestBase {
    /**
     * Gives each test its own folder, deleted after the test; only the VM test uses it, to hold
     * the files the rom server serves.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set before config() is called with a non-empty body, so reset() refetches "{}" and the next
     * test does not inherit navi, weather or home-style settings.
     */
    private boolean configChanged;

    @After
    public void reset() throws Exception {
        // Runs first, while the state it resets is still set; it waits on the config server like
        // any other config() call.
        if (configChanged) config("{}");
        ThemeManager.get().setTheme(Theme.DAY);
        ImDispatcher.get().setTalkieEnabled(false);
        KeyConfig.setSdkConfig(null);
        // Runs the work posted by the resets above, so none of it leaks into the next test's
        // looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The pager with id view_pager is a PalaceGridLayout whose holder holds the ordered tile list;
     * keys(), tile() and the page tests all read it.
     */
    static PalaceGridHolder holder(MirrorPalaceGridView grid) {
        return ((PalaceGridLayout) grid.findViewById(R.id.view_pager)).getHolder();
    }

    /**
     * Reads the holder's list rather than the views, so keys of tiles on pages not laid out count
     * too, in the order the assertions compare.
     */
    static List<String> keys(MirrorPalaceGridView grid) {
        List<String> keys = new ArrayList<>();
        for (PalaceGrid g : holder(grid).getPalaceGridList()) keys.add(g.getKey());
        return keys;
    }

    /** The tile view of this key, its page shown. */
    public static PalaceGridItemView tile(MirrorPalaceGridView grid, String key) {
        ViewGroup pager = grid.findViewById(R.id.view_pager);
        // Each page is selected and the looper idled so the pager lays out that page's children
        // before they are searched; a key on page 2 is found only after pages 0 and 1 were shown.
        for (int n = 0; n < grid.getPageSize(); n++) {
            holder(grid).setCurrentItem(n);
            idle();
            // Every child of the pager is scanned, not just the current page, and each child of a
            // page is cast to PalaceGridItemView; the first tile whose key matches wins.
            for (int p = 0; p < pager.getChildCount(); p++) {
                ViewGroup page = (ViewGroup) pager.getChildAt(p);
                for (int i = 0; i < page.getChildCount(); i++) {
                    PalaceGridItemView item = (PalaceGridItemView) page.getChildAt(i);
                    if (item.getPalaceGrid().getKey().equals(key)) return item;
                }
            }
        }
        // Reached only after every page was shown, so the failure names the missing key.
        throw new AssertionError("no tile " + key);
    }

    /**
     * Runs only the tasks due now; delayed tasks wait for idleFor().
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by ms and runs what falls due; idleFor(150) then idleFor(60) puts
     * 210 ms of looper time after a state, crossing a 200 ms delay only on the second call.
     */
    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The config server's answer becomes the custom-made config. */
    static void config(String json) throws Exception {
        File file = File.createTempFile("custom_made", ".json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The server is given port 0 and asked for its port afterwards; that port is stored under
        // custom_made_port, so CustomMadeManager fetches the file's JSON from this server.
        ConfigServer server = new ConfigServer(0, file);
        SpUtil.put(MainApplication.getInstance(), "custom_made_port", server.getPort());
        CountDownLatch done = new CountDownLatch(1);
        // The callback counts the latch down whatever result r it gets, so this waits only for the
        // fetch to finish; after 10 seconds the assertion fails.
        CustomMadeManager.get().getCustomMade(r -> done.countDown());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The server and file are dropped only after the fetch has answered.
        server.stop();
        file.delete();
    }

    /**
     * Puts a rom.prop with version=1 under vm/system in the app's files directory before a grid is
     * built; the layout test calls it and then expects twinSpace_more as the first key.
     */
    static void installRom() throws Exception {
        File prop = new File(MainApplication.getInstance().getFilesDir(), "vm/system/rom.prop");
        prop.getParentFile().mkdirs();
        Files.write(prop.toPath(), "version=1\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The controller of the latest phone() activity, kept so a test can take that activity through
     * pause, stop and destroy.
     */
    static ActivityController<EcActivity> lastPhone;

    public static MirrorPalaceGridView phone() {
        // setup() takes the activity through create, start and resume; the idle after it runs the
        // grid's posted layout and list work.
        lastPhone = Robolectric.buildActivity(EcActivity.class).setup();
        EcActivity activity = lastPhone.get();
        shadowOf(Looper.getMainLooper()).idle();
        // ec_root comes from the host app's R, and its first child is taken to be the grid.
        return (MirrorPalaceGridView) ((ViewGroup) activity.findViewById(com.pelriria.sqzx.R.id.ec_root)).getChildAt(0);
    }

    public static void connect() {
        // The Recorder collects the manager's connection events; connect() returns once "success"
        // has been recorded.
        EcManagerTest.Recorder r = new EcManagerTest.Recorder();
        EcManager.getManager().connectDevice(EcManagerTest.URL, r);
        await(() -> r.events.contains("success"));
    }

    static ViewGroup carRoot() {
        // Null while no virtual-screen root exists for the default display; car() waits for a root
        // and the carDesktop case waits for it to go.
        return (ViewGroup) VirtualScreenRootManager.get().getVirtualScreenRootView(MediaProjectService.getInstance().getDefaultDisplayId());
    }

    public static MirrorPalaceGridView car(HeadUnit headUnit) throws Exception {
        // Connecting comes first, since the open frame reaches the phone over that link.
        connect();
        headUnit.send(PxcFrame.C2P_VIRTUAL_SCREEN, "{\"open\":true}".getBytes(StandardCharsets.UTF_8));
        await(() -> carRoot() != null);
        return (MirrorPalaceGridView) carRoot().getChildAt(0);
    }

    @Test
    public void phoneAndCarShowTheirTiles() throws Exception {
        MirrorPalaceGridView grid = phone();
        // On the phone the talkie tile goes before "phone" once the talkie is enabled.
        assertEquals(List.of("navi", "localMusic", "phone", "weather", "setting"), keys(grid));
        ImDispatcher.get().setTalkieEnabled(true);
        idle();
        assertEquals(List.of("navi", "localMusic", "talkie", "phone", "weather", "setting"), keys(grid));

        MirrorPalaceGridView car = car(headUnit);
        // The car list holds carDesktop and browse, which the phone lacks, and puts talkie after
        // phone.
        assertEquals(List.of("carDesktop", "navi", "browse", "localMusic", "phone", "talkie", "weather", "setting"), keys(car));
        // the car's own desktop: the head unit leaves the phone's virtual screen
        tile(car, "carDesktop").performClick();
        // Clicking carDesktop takes the virtual screen root away.
        await(() -> carRoot() == null);
    }

    @Test
    public void talkieTileOpensTheRoomsOnTheMap_onTheCarItsMap() throws Exception {
        // Resets the talkie server, then logs bob in and makes one room, so the room list has
        // exactly one room with one member.
        TalkieServer.get().reset();
        TalkieServer.get().login("bob", "Bob");
        TalkieServer.get().createRoom("bob", "车队");
        MirrorPalaceGridView grid = phone();
        // Ann logs in on the phone, so the talkie tile opens her room list.
        ImDispatcher.get().login("Ann");
        idle();
        tile(grid, "talkie").performClick();
        idle();
        // The tile opens one layer on the phone's layer stack and a dialog whose first row is the
        // room's name with its member count.
        assertEquals(1, LayerManager.get().getPhoneImpl().getLayerCount());
        AlertDialog rooms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("车队（1人）", rooms.getListView().getAdapter().getItem(0));

        tile(car(headUnit), "talkie").performClick();
        idle();
        // The car's talkie tile opens its layer on the car's stack instead.
        assertEquals(1, LayerManager.get().getCarImpl().getLayerCount());
    }

    @Test
    public void configDecidesWeather_talkieIsAddedOnce() throws Exception {
        ThirdKeyConfig sdk = new ThirdKeyConfig();
        // With localMusic off in the SDK config passed to preInit, and navi and weather off in the
        // custom-made config, only phone and setting are left.
        sdk.localMusic = false;
        EcManager.getManager().preInit(MainApplication.getInstance(), sdk, null);
        // Set before config() so reset() restores the config even if an assertion below fails.
        configChanged = true;
        config("{\"supportNavi\":false,\"supportWeather\":false}");
        MirrorPalaceGridView grid = phone();
        assertEquals(List.of("phone", "setting"), keys(grid));
        // the IM client reports its talkie twice; the tile goes where "phone" was, once
        ImDispatcher.get().setTalkieEnabled(true);
        ImDispatcher.get().setTalkieEnabled(true);
        idle();
        assertEquals(List.of("talkie", "phone", "setting"), keys(grid));
        // Disabling the talkie takes its tile out and leaves the rest as before.
        ImDispatcher.get().setTalkieEnabled(false);
        idle();
        assertEquals(List.of("phone", "setting"), keys(grid));
    }

    /**
     * A 200x320 dp screen holds fewer tiles per page, so the grid spans more than one page, as
     * asserted below.
     */
    @Test
    @Config(qualifiers = "w200dp-h320dp")
    public void tileOpensItsLayer_pressHomeClosesLayersElseGoesToPageZero() throws Exception {
        // With rom.prop present, the twinSpace_more tile comes first.
        installRom();
        MirrorPalaceGridView grid = phone();
        assertEquals("twinSpace_more", keys(grid).get(0));
        tile(grid, "twinSpace_more").performClick();
        assertEquals(1, LayerManager.get().getLayerCount());
        View layer = LayerManager.get().getPhoneImpl().getContainer().getChildAt(0);
        assertEquals("平行世界应用", ((TextView) layer.findViewById(R.id.tv_title)).getText().toString());
        // With a layer open, pressHome only closes the layers; with none open, it brings page 1
        // back to page 0.
        grid.pressHome();
        assertEquals(0, LayerManager.get().getLayerCount());
        assertTrue(grid.getPageSize() > 1);
        holder(grid).setCurrentItem(1);
        grid.pressHome();
        assertEquals(0, grid.getCurrentItem());
    }

    @Test
    public void linkStateRebuildsAfter200ms_mirroredAppsComeAndGo() throws Exception {
        // The head unit's client info marks it as an NI product with screen mirroring, so mirror
        // tiles can appear once its mirror state is on.
        headUnit.getClientInfo().put("niProduct", true).put("screenMirroring", true);
        TxzAppToolsTest.install("com.example.a", "Alpha", false);
        MirrorPalaceGridView grid = phone();
        connect();
        List<String> home = keys(grid);
        headUnit.sendNiMirrorState(true);
        // The helper's support flag flips first; the grid rebuilds later, as the two idleFor steps
        // show.
        await(() -> PalaceGridThirdAppHelper.supportDisplayThirdApp(grid.getContext()));
        // 150 ms after support the list is unchanged; 60 ms more, 210 ms in all, and the rebuilt
        // list is there.
        idleFor(150);
        assertEquals(home, keys(grid));
        idleFor(60);
        // The rebuilt list starts with splitMirror and puts each installed app's "-mirror" tile
        // before phoneMirrorManager.
        assertEquals(List.of("splitMirror", "navi", "localMusic", "phone", "weather", "com.example.a-mirror",
                "phoneMirrorManager", "setting"), keys(grid));

        // apps installed and removed go in before the manager and out
        TxzAppToolsTest.install("com.example.b", "Beta", false);
        assertEquals(List.of("com.example.a-mirror", "com.example.b-mirror", "phoneMirrorManager"), keys(grid).subList(5, 8));
        // The package is deleted from the package manager and then the removal broadcast is sent,
        // so a list rebuilt on that broadcast no longer finds the app.
        shadowOf(MainApplication.getInstance().getPackageManager()).deletePackage("com.example.a");
        MainApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.a")));
        idle();
        assertEquals(List.of("com.example.b-mirror", "phoneMirrorManager"), keys(grid).subList(5, 7));

        // Saved so the list can be shown unchanged during the off-state wait.
        List<String> mirrored = keys(grid);
        headUnit.sendNiMirrorState(false);
        await(() -> !PalaceGridThirdAppHelper.supportDisplayThirdApp(grid.getContext()));
        idleFor(150);
        grid.onReceivePxcState(PxcFrame.C2P_STATE_NI_MIRROR_OFF); // a later state restarts the wait
        // 300 ms have passed since the first off state but only 150 since the later one, so the
        // list must still be the mirrored one; 60 ms more rebuild it to home.
        idleFor(150);
        assertEquals(mirrored, keys(grid));
        idleFor(60);
        assertEquals(home, keys(grid));

        // a state just before the screen goes rebuilds nothing after it
        grid.onReceivePxcState(PxcFrame.C2P_STATE_NI_MIRROR_OFF);
        // The activity is destroyed while a state change is pending; 250 ms later the holder
        // reports no tiles, so the pending rebuild added none back.
        lastPhone.pause().stop().destroy();
        idleFor(250);
        assertEquals(List.of(), keys(grid));
    }

    private static String title(MirrorPalaceGridView grid, String key) {
        // A tile's second child is its label TextView.
        return ((TextView) tile(grid, key).getChildAt(1)).getText().toString();
    }

    private static long count(MirrorPalaceGridView grid, String key) {
        // Counts every tile with the key, so a duplicate tile gives 2.
        return keys(grid).stream().filter(key::equals).count();
    }

    @Test
    public void vmSwitch_appList_downloadInstallUninstallAndErrorsReachTheirTiles() throws Exception {
        File dir = tmp.newFolder();
        // A zip named vm.rom with system/rom.prop at version=2, served by the test server as the
        // rom download.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "vm.rom")))) {
            zip.putNextEntry(new ZipEntry("system/rom.prop"));
            zip.write("version=2\n".getBytes(StandardCharsets.UTF_8));
        }
        // The server's app list has three apps: dl has a 300,000-byte apk, nw a 1,000-byte one and
        // gone none, so the server has no apk to give for gone.
        Files.write(new File(dir, "apps.json").toPath(), ("[{\"pkg\":\"com.example.dl\",\"name\":\"Dl\"},"
                + "{\"pkg\":\"com.example.nw\",\"name\":\"Nw\"},{\"pkg\":\"com.example.gone\",\"name\":\"Gone\"}]").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "com.example.dl.apk").toPath(), new byte[300_000]);
        Files.write(new File(dir, "com.example.nw.apk").toPath(), new byte[1000]);
        RomServer server = new RomServer(dir, 0, 200_000);
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":";
        // The server's address, stored under twin_space_server, is where the twin-space manager
        // downloads from.
        SpUtil.put(MainApplication.getInstance(), "twin_space_server", url + server.getPort());
        try {
            MirrorPalaceGridView grid = phone();
            // -1 means the holder has no twinSpace_more tile before the rom is downloaded.
            assertEquals(-1, holder(grid).findPositionWithPalaceGrid("twinSpace_more"));
            TwinSpaceManager vm = EcManager.getTwinSpaceManager();
            vm.startDownloadRom();
            await(() -> keys(grid).equals(List.of("twinSpace_more", "navi", "localMusic", "phone", "weather", "setting")));
            vm.powerOnTwinSpace();
            // Waits until the VM is running and has listed all three apps.
            await(() -> vm.getApps().size() == 3 && !vm.isTwinSpaceLaunching());

            vm.installAppByDownload(vm.getApps().get(0));
            // While downloading, the tile's title is the name and a percentage; "Dl 45%" matches,
            // "Dl 0%" does not, since the first digit must be 1 to 9.
            await(() -> count(grid, "com.example.dl-twin") == 1 && title(grid, "com.example.dl-twin").matches("Dl [1-9]\\d*%"));
            await(() -> vm.getApps().get(0).getStatus() == TwinSpaceAppStatus.INSTALL_ED);
            // Installed VM apps go before twinSpace_more, at the front of the grid.
            assertEquals(List.of("com.example.dl-twin", "twinSpace_more"), keys(grid).subList(0, 2));

            // a network error keeps the tile and tells it; a download the server refuses drops it
            int closed;
            // A port is bound and released at once, so the download below targets a port with
            // nothing listening.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closed = socket.getLocalPort();
            }
            SpUtil.put(MainApplication.getInstance(), "twin_space_server", url + closed);
            vm.installAppByDownload(vm.getApps().get(1));
            // The ternary returns "" while no nw tile exists, since title() would throw; the wait
            // ends when the tile's title is the name followed by the network-error text.
            await(() -> "Nw 网络异常".equals(count(grid, "com.example.nw-twin") > 0 ? title(grid, "com.example.nw-twin") : ""));
            assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
            // The working server is restored and the toast count cleared, so the next wait sees
            // only the toast for gone.
            SpUtil.put(MainApplication.getInstance(), "twin_space_server", url + server.getPort());
            ShadowToast.reset();
            vm.installAppByDownload(vm.getApps().get(2));
            // The refused download for gone shows a toast and leaves no tile.
            await(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(0, count(grid, "com.example.gone-twin"));

            // the list changes (an app added to the phone): each VM app keeps one tile
            MainApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x.y")));
            // Waits until the grid has logged its channel handling under its TAG, so the count
            // below is taken after the list was rebuilt.
            await(() -> ShadowLog.getLogsForTag(MirrorPalaceGridView.TAG).stream().anyMatch(l -> l.msg.startsWith("onReceiveChannel")));
            assertEquals(1, count(grid, "com.example.dl-twin"));

            vm.unInstallApp(vm.getApps().get(0));
            await(() -> count(grid, "com.example.dl-twin") == 0);
            // VM off: every VM entry goes
            vm.unInstallTwinSpace(new TwinSpaceUninstallCallback() {
                public void onUninstallStart() {
                }

                public void onUninstallComplete() {
                }
            });
            await(() -> !VMBridge.getImpl().supportVM() && !keys(grid).contains("twinSpace_more"));
            assertEquals(List.of("navi", "localMusic", "phone", "weather", "setting"), keys(grid));
        } finally {
            server.stop();
        }
    }

    @Test
    public void themeReachesIndicatorAndTiles_wakeWordOpensAMirroredApp() throws Exception {
        // Alpha is installed so the voice step below can open it by name.
        TxzAppToolsTest.install("com.example.a", "Alpha", false);
        MirrorPalaceGridView grid = phone();
        ThemeManager.get().setTheme(Theme.NIGHT);
        for (String key : keys(grid)) {
            // Every tile's label, on every page, takes the night text colour; the key is the
            // assertion message.
            assertEquals(key, Theme.NIGHT.color(R.color.home_tile_text), ((TextView) tile(grid, key).getChildAt(1)).getCurrentTextColor());
        }
        PalaceGridIndicatorView dots = grid.findViewById(R.id.indicator_view);
        // The first indicator dot's background is a GradientDrawable filled with the night
        // selected-dot colour.
        assertEquals(Theme.NIGHT.color(R.color.home_dot_selected),
                ((GradientDrawable) dots.getChildAt(0).getBackground()).getColor().getDefaultColor());

        // the car shows another page than its home: the grid takes the app's name
        TxzAppToolsTest.connect(headUnit);
        // Page 3 is shown on the head unit and the engine is awaited until it no longer reports
        // the home page, so voice input goes to app opening.
        headUnit.showPage(3);
        await(() -> !EngineManager.getInstance().isHomeAppPage());
        VoiceEngine.get().input("Alpha");
        idle();
        // Saying the app's name starts an activity of that package.
        assertEquals("com.example.a", shadowOf(MainApplication.getInstance()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    @Config(qualifiers = "w200dp-h320dp")
    public void aDragThatStartsOnATileTurnsThePage() {
        MirrorPalaceGridView grid = phone();
        View navi = tile(grid, "navi");
        ViewGroup pager = grid.findViewById(R.id.view_pager);
        // The tile's centre in pager coordinates: page left minus the pager's scroll plus the
        // tile's left plus half its width, so the drag starts on the tile, not between tiles.
        float x = ((View) navi.getParent()).getLeft() - pager.getScrollX() + navi.getLeft() + navi.getWidth() / 2f;
        float y = ((View) navi.getParent()).getTop() + navi.getTop() + navi.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            // i=0 gives DOWN, i=4 gives UP and 1 to 3 give MOVE, 20 ms apart; with x=100 the
            // positions are 100, 75, 50, 25 and 25, a leftward drag of three quarters of x.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, x - Math.min(i, 3) * x / 4, y, 0);
            pager.dispatchTouchEvent(e);
            e.recycle();
        }
        // 600 ms of looper time let the page settle, after which page 1 is current.
        idleFor(600);
        assertEquals(1, grid.getCurrentItem());
    }

    @Test
    @Config(qualifiers = "w200dp-h320dp")
    public void dotsFollowThePages_aTapOpensItsPage_polymerizeHasALeadingDot() throws Exception {
        MirrorPalaceGridView grid = phone();
        PalaceGridIndicatorView dots = grid.findViewById(R.id.indicator_view);
        // The small screen gives more than one page, and the indicator has one dot per page.
        int pages = grid.getPageSize();
        assertTrue(pages > 1);
        assertEquals(pages, dots.getChildCount());
        holder(grid).setCurrentItem(1);
        // The selected dot follows the page only after 60 ms of looper time, while a tap on a dot
        // changes the page at once.
        idleFor(60);
        assertEquals(1, dots.getSelectedIndex());
        dots.getChildAt(0).performClick();
        assertEquals(0, grid.getCurrentItem());

        configChanged = true;
        // With homeStyle 1006 the indicator gets one leading dot: page 0 is dot 1, so tapping dot
        // 2 opens page 1 and, after 60 ms, selects dot 2.
        config("{\"homeStyle\":1006}");
        MirrorPalaceGridView grid2 = phone();
        PalaceGridIndicatorView dots2 = grid2.findViewById(R.id.indicator_view);
        assertEquals(pages + 1, dots2.getChildCount());
        assertEquals(1, dots2.getSelectedIndex());
        dots2.getChildAt(2).performClick();
        assertEquals(1, grid2.getCurrentItem());
        idleFor(60);
        assertEquals(2, dots2.getSelectedIndex());
    }
}
