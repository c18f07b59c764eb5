package com.pelriria.sqzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.huawei.hms.hmsscankit.ScanKitActivity;

import net.fennora.carman.EcActivity;
import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.ec.music.LocalMusicActivity;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.utils.SpUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import headunit.LinkTestBase;
import vmengine.RomServer;

/** DemoHomeActivity's cards against the stand-in head unit. The activity is never destroyed. */
@RunWith(RobolectricTestRunner.class)
public class DemoHomeActivityTest extends LinkTestBase {
    /**
     * A fresh folder per test, removed afterwards; the twin-space test builds its ROM, app list
     * and apk in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so the screen-card test can replay the activity's lifecycle as if returning from
     * another screen.
     */
    private ActivityController<DemoHomeActivity> controller;
    private DemoHomeActivity dha;
    private final MainApplication app = MainApplication.getInstance();

    private void start() {
        // setup drives the activity through create, start and resume. Each call replaces the
        // controller and activity field, so later taps go to the newest activity.
        controller = Robolectric.buildActivity(DemoHomeActivity.class).setup();
        dha = controller.get();
        // The condition already holds, so this returns as soon as await has made its first check.
        await(() -> true);
    }

    private void click(int id) {
        dha.findViewById(id).performClick();
        await(() -> true);
    }

    /**
     * Throws ClassCastException if the id is not a text view.
     */
    private String text(int id) {
        return ((TextView) dha.findViewById(id)).getText().toString();
    }

    /** The latest of the activity's dialogs (the connect helper's loading dialog is another kind). */
    private static AlertDialog dialog() {
        // Walks the shown dialogs newest first and skips those that are not alert dialogs; with
        // none it gives null, which dialogText and press do not check.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        }
        return null;
    }

    private static String dialogText(int id) {
        TextView view = dialog().findViewById(id);
        // A missing view gives "" so a waiting condition stays false instead of throwing.
        return view == null ? "" : view.getText().toString();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        await(() -> true);
    }

    private void trustHeadUnit() {
        SpUtil.put(app, "pxc_trusted_huids", headUnit.getClientInfo().optString("huid"));
    }

    private Intent next() {
        // Pops one started activity from the application, or null if none is left, so each call
        // checks the next one.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void startShowsVersion_navi_settings_ecActivity_emptyUrl() {
        start();
        assertEquals("v." + EcManager.getVersion(), text(R.id.tv_version));
        assertEquals("未安装", text(R.id.tv_twin_space_status));
        // the navi buttons take one click per 500 ms
        int[] clicks = {0};
        com.pelriria.sqzx.view.NaviInfoView navi = dha.findViewById(R.id.navi_info);
        navi.setOnActionListener(new com.pelriria.sqzx.view.NaviInfoView.OnActionListener() {
            public void onPlanRouteClick() { clicks[0]++; }
            public void onStopNaviClick() { clicks[0]++; }
        });
        // The first click counts and the second, inside the window, is dropped; after idling 600
        // ms the third counts too, giving 2.
        click(R.id.btn_start_navi);
        click(R.id.btn_start_navi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        click(R.id.btn_start_navi);
        assertEquals(2, clicks[0]);

        click(R.id.btn_to_setting);
        Intent settings = next();
        assertEquals(EcSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Robolectric does not launch the started activity, so the settings screen is built from
        // the captured intent and its switch tapped here.
        Robolectric.buildActivity(EcSettingsActivity.class, settings).setup().get().findViewById(R.id.sw_net_link).performClick();
        assertTrue(EcManager.getEcSettings().isNetLinkServiceEnabled());
        click(R.id.btn_to_ec_activity);
        assertEquals(EcActivity.class.getName(), next().getComponent().getClassName());
        ((EditText) dha.findViewById(R.id.et_start_connect)).setText("");
        click(R.id.btn_start_connect);
        await(() -> "url is empty".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, EcManager.getManager().getEcStatus());
    }

    @Test
    public void typedUrlAsksToPairOnce_thenTheConnectionCardWorks() throws Exception {
        start();
        ((EditText) dha.findViewById(R.id.et_start_connect)).setText(EcManagerTest.URL);
        click(R.id.btn_start_connect);
        // Without a trusted huid the connect waits on a pairing dialog naming the car's device.
        await(() -> dialog() != null && dialog().isShowing());
        assertTrue(dialogText(android.R.id.message).contains("CAR-000001"));
        AlertDialog first = dialog();
        EcManager.getManager().onVerifyAuth("other", "HU-2"); // dropped while the first shows
        await(() -> true);
        // The same dialog object is still the latest, so the second request opened no new prompt.
        assertEquals(first, dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        await(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已连接", text(R.id.tv_conn_status));
        assertEquals("P2P", text(R.id.tv_conn_type));
        assertEquals("CAR-000001", text(R.id.tv_conn_device));
        assertEquals("HU-000001", text(R.id.tv_conn_huid));

        click(R.id.btn_send_editor);
        // The editor button sends custom data of type 2 holding a small JSON object.
        PxcFrame editor = headUnit.awaitFrame(PxcFrame.P2C_CUSTOM_DATA, 3000);
        assertEquals(2, editor.customType());
        assertEquals("{\"editor\":true}", new String(editor.customData(), StandardCharsets.UTF_8));
        click(R.id.btn_send_phone_info);
        // The phone-info button sends type 4 with the phone's name and platform as JSON.
        PxcFrame info = headUnit.awaitFrame(PxcFrame.P2C_CUSTOM_DATA, 3000);
        assertEquals(4, info.customType());
        JSONObject phone = new JSONObject(new String(info.customData(), StandardCharsets.UTF_8));
        assertEquals("HUAWEI P50", phone.getString("name"));
        assertEquals("Android", phone.getString("platform"));

        click(R.id.check_box);
        assertTrue(EcManager.getEcSettings().isNetLinkServiceEnabled());

        click(R.id.btn_disconnect);
        // Disconnecting clears the status text and relabels the button; the second click
        // reconnects and restores its label.
        await(() -> "".equals(text(R.id.tv_conn_status)));
        assertEquals("重新连接", text(R.id.btn_disconnect));
        click(R.id.btn_disconnect);
        await(() -> "已连接".equals(text(R.id.tv_conn_status)));
        assertEquals("断开连接", text(R.id.btn_disconnect));
    }

    @Test
    public void scanResultConnects() {
        // Trusted first, so the scanned address connects without a pairing prompt and the unit
        // ends paired.
        trustHeadUnit();
        start();
        click(R.id.btn_start_scan);
        Intent scan = shadowOf(dha).getNextStartedActivityForResult().intent;
        assertEquals(ScanKitActivity.class.getName(), scan.getComponent().getClassName());
        // The scan screen is built from the captured intent; typing the address and pressing its
        // first button sets an OK result.
        Activity scanner = Robolectric.buildActivity(ScanKitActivity.class, scan).setup().get();
        ((EditText) scanner.findViewById(android.R.id.input)).setText(EcManagerTest.URL);
        scanner.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // Robolectric does not route results between activities, so the scanner's result is fed
        // back to the home activity by hand.
        shadowOf(dha).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        await(() -> "连接成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(headUnit.isPaired());
    }

    @Test
    public void screenCardAsksForOverlayFirst_thenForTheCapture() {
        // Registers a settings page for the overlay-permission intent for this package, so that
        // intent resolves in the shadow package manager.
        ResolveInfo page = new ResolveInfo();
        page.activityInfo = new ActivityInfo();
        page.activityInfo.name = "Settings";
        page.activityInfo.packageName = "com.android.settings";
        page.activityInfo.applicationInfo = new ApplicationInfo();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + app.getPackageName())), page);
        trustHeadUnit();
        start();
        EcManager.getManager().connectDevice(EcManagerTest.URL, new EcManagerTest.Recorder());
        await(() -> "已连接".equals(text(R.id.tv_conn_status)));
        click(R.id.btn_screen_image);
        assertEquals("镜像投屏需要悬浮窗权限", dialogText(androidx.appcompat.R.id.alertTitle));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, next().getAction());
        // Grants the overlay and replays pause through resume, as on coming back from settings.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // After 300 ms idle the resumed activity has asked for the screen-capture consent.
        assertNotNull(shadowOf(dha).getNextStartedActivityForResult()); // the capture consent

        click(R.id.btn_screen_image); // with overlay permission: at once
        assertNotNull(shadowOf(dha).getNextStartedActivityForResult());
    }

    public static class Media extends ContentProvider {
        static boolean empty;

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(columns);
            if (!empty) {
                c.addRow(new Object[]{1L, "Song A", "Singer A", 7L, 1000L});
                c.addRow(new Object[]{2L, "Song B", "Singer B", 0L, 2000L});
            }
            return c;
        }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues v) { return null; }

        public int delete(Uri uri, String s, String[] a) { return 0; }

        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void musicAsksForStorage_deniedGoesToDetails_grantedScans() {
        // The static flag is set before the provider is registered under the "media" authority.
        Media.empty = true;
        Robolectric.setupContentProvider(Media.class, "media");
        start();
        click(R.id.cl_root);
        // Without storage permission the card's tap asks for it; a denial opens the app-details
        // settings page.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(dha).getLastRequestedPermission().requestedPermissions[0]);
        int code = shadowOf(dha).getLastRequestedPermission().requestCode;
        dha.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", next().getAction());

        start(); // an activity answers one permission request at a time
        click(R.id.cl_root);
        // Granting and then answering the request makes the card scan the empty provider, which
        // ends in the empty-list toast.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        code = shadowOf(dha).getLastRequestedPermission().requestCode;
        dha.onRequestPermissionsResult(code, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> "播放列表为空".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void musicCardPlaysLocalTracks_andTellsTheCar() throws Exception {
        Media.empty = false;
        Robolectric.setupContentProvider(Media.class, "media");
        // Serves album art for id 7, the value in the first row, so the first track gets an icon
        // while the second, with 0, does not.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://media/external/audio/albumart/7"),
                new ByteArrayInputStream(new byte[]{1}));
        // Every media source reports a 1000 ms duration, so playback can start without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        trustHeadUnit();
        start();
        // The first track is loaded when the activity starts, without any tap.
        await(() -> "Song A".equals(text(R.id.tv_title)));
        assertEquals("Singer A", text(R.id.tv_name));
        assertEquals("播放", text(R.id.btn_play));
        assertNotNull(((android.widget.ImageView) dha.findViewById(R.id.iv_icon)).getDrawable());
        click(R.id.btn_play);
        await(() -> "暂停".equals(text(R.id.btn_play)));
        click(R.id.btn_next);
        await(() -> "Song B".equals(text(R.id.tv_title)) && "暂停".equals(text(R.id.btn_play)));
        click(R.id.btn_pre);
        await(() -> "Song A".equals(text(R.id.tv_title)));

        EcManager.getManager().connectDevice(EcManagerTest.URL, new EcManagerTest.Recorder());
        await(() -> "已连接".equals(text(R.id.tv_conn_status)));
        // Connecting after the track is loaded sends the car a music-info frame with the current
        // title.
        PxcFrame music = headUnit.awaitFrame(PxcFrame.P2C_MUSIC_INFO, 5000);
        assertEquals("Song A", new JSONObject(music.text()).getString("title"));

        click(R.id.cl_root);
        Intent page = next();
        assertEquals(LocalMusicActivity.class.getName(), page.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(LocalMusicActivity.class, page).setup().get().findViewById(android.R.id.list);
        // The list's rows read "title - singer", and item 1 is the second track.
        assertEquals("Song B - Singer B", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        // Picking a row in the list screen changes the track shown on the home card.
        await(() -> "Song B".equals(text(R.id.tv_title)));
    }

    @Test
    public void bluetoothCardAsksForWhatIsMissing_thenNetworks() {
        trustHeadUnit();
        start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With the adapter off, the card first offers to turn it on and the positive button asks
        // for the enable screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.btn_start_build_net);
        assertEquals("蓝牙开关未开启", dialogText(androidx.appcompat.R.id.alertTitle));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // With the adapter on but the connect permission denied, the dialog leads to a permission
        // request.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        click(R.id.btn_start_build_net);
        assertEquals("缺少蓝牙权限", dialogText(androidx.appcompat.R.id.alertTitle));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(dha).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // With both in place the card builds the network and the connection comes up.
        click(R.id.btn_start_build_net);
        await(() -> "已连接".equals(text(R.id.tv_conn_status)));
    }

    /**
     * Writes a ROM archive with a property entry and an image entry.
     */
    private static void zip(File file, byte[] image) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("system/rom.prop"));
            zip.write("version=1.0\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("system/image"));
            zip.write(image);
        }
    }

    private String row(int i) {
        ViewGroup apps = dha.findViewById(R.id.ll_apps);
        // Gives "" past the last row so waits can poll before the rows exist.
        return i < apps.getChildCount() ? ((TextView) apps.getChildAt(i)).getText().toString() : "";
    }

    private void tapRow(int i) {
        ((ViewGroup) dha.findViewById(R.id.ll_apps)).getChildAt(i).performClick();
        await(() -> true);
    }

    @Test
    public void twinSpace_download_install_powerOn_apps_carRequests_uninstall() throws Exception {
        File dir = tmp.newFolder();
        // A seeded generator makes the image bytes the same on every run; they also serve as the
        // Dl apk.
        byte[] bytes = new byte[100_000];
        new Random(1).nextBytes(bytes);
        zip(new File(dir, "demo.rom"), bytes);
        // Three apps: one also installed on the phone, one served as an apk, and one with a type
        // that sends it to the store page.
        Files.write(new File(dir, "apps.json").toPath(), ("[{\"pkg\":\"com.example.phone\",\"name\":\"Phone\",\"versionCode\":1},"
                + "{\"pkg\":\"com.example.dl\",\"name\":\"Dl\",\"versionCode\":1},"
                + "{\"pkg\":\"com.example.mk\",\"name\":\"Mk\",\"type\":16384}]").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "com.example.dl.apk").toPath(), bytes);
        File phoneApk = tmp.newFile("phone.apk");
        PackageInfo phone = new PackageInfo();
        phone.packageName = "com.example.phone";
        phone.applicationInfo = new ApplicationInfo();
        phone.applicationInfo.packageName = phone.packageName;
        phone.applicationInfo.sourceDir = phoneApk.getPath();
        // Installs the Phone package with a real source file, so its row reads as present on the
        // phone.
        shadowOf(app.getPackageManager()).installPackage(phone);
        RomServer server = new RomServer(dir, 0, 100_000);
        // The server address is stored before start so the download card reaches the local server,
        // on the port it reports.
        SpUtil.put(app, "twin_space_server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        trustHeadUnit();
        start();
        try {
            click(R.id.btn_download);
            await(() -> dialog() != null && "demo".equals(dialogText(androidx.appcompat.R.id.alertTitle)));
            assertEquals(EcUtils.formatFileSize(app, new File(dir, "demo.rom").length()) + "\n确定下载该rom吗？", dialogText(android.R.id.message));
            press(AlertDialog.BUTTON_POSITIVE);
            // The negative button pauses the download, and the positive one resumes it until the
            // install completes.
            await(() -> "下载中".equals(dialogText(R.id.download_status)));
            press(AlertDialog.BUTTON_NEGATIVE);
            await(() -> "暂停".equals(dialogText(R.id.download_status)));
            press(AlertDialog.BUTTON_POSITIVE);
            await(() -> "安装完成".equals(dialogText(androidx.appcompat.R.id.alertTitle)));
            press(AlertDialog.BUTTON_POSITIVE);
            await(() -> "运行中".equals(text(R.id.tv_twin_space_status)));
            // After power-on only Phone, found on the phone, shows the plain not-installed state;
            // the others are marked as missing from the phone.
            assertEquals("Phone  未安装", row(0));
            assertEquals("Dl  手机未安装", row(1));
            assertEquals("Mk  手机未安装", row(2));

            // Tapping Phone installs it into the twin space, and tapping again removes it.
            tapRow(0);
            await(() -> "Phone  已安装".equals(row(0)));
            tapRow(0);
            await(() -> "Phone  未安装".equals(row(0)));
            // Tapping Dl downloads it, pauses and resumes, then installs.
            tapRow(1);
            await(() -> row(1).startsWith("Dl  下载中"));
            tapRow(1);
            await(() -> row(1).startsWith("Dl  已暂停"));
            tapRow(1);
            await(() -> "Dl  已安装".equals(row(1)));
            // Mk, with its type, opens the store page for its package instead.
            tapRow(2);
            assertEquals(Uri.parse("market://details?id=com.example.mk"), next().getData());

            // the head unit's requests
            EcManager.getManager().connectDevice(EcManagerTest.URL, new EcManagerTest.Recorder());
            // The head unit's requests need the link up first.
            await(() -> EcManager.getManager().isPxcConnected());
            headUnit.askTwinSpaceApp("com.example.mk");
            await(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals(Uri.parse("market://details?id=com.example.mk"), next().getData());
            headUnit.askTwinSpace(false);
            await(() -> "未安装".equals(text(R.id.tv_twin_space_status)));
            // The earlier dialog is kept so the wait below needs a new one, not the old install
            // dialog.
            AlertDialog old = dialog();
            headUnit.askTwinSpace(true);
            await(() -> dialog() != old && "安装完成".equals(dialogText(androidx.appcompat.R.id.alertTitle)));
            press(AlertDialog.BUTTON_POSITIVE);
            await(() -> "运行中".equals(text(R.id.tv_twin_space_status)));
            assertEquals("Dl  手机未安装", row(1)); // a new twin space has none of the apps

            // Uninstalling from the card brings back the download button and clears the ROM
            // install.
            click(R.id.btn_uninstall);
            await(() -> "未安装".equals(text(R.id.tv_twin_space_status)));
            assertEquals(View.VISIBLE, dha.findViewById(R.id.btn_download).getVisibility());
            assertTrue(!EcManager.getTwinSpaceManager().isRomInstall());
        } finally {
            // Stopped in finally so a failed step does not leave the server running.
            server.stop();
        }
    }
}
