/*
 * Checks the EC manager's permission requests and mirror projection flow, with a FragmentActivity
 * as the top activity and the simulated head unit on the other end. settingsPage makes a system
 * page resolvable on demand; until then a request answers false at once. Overlay requests are
 * answered when the activity comes back to the front and battery requests when their result
 * arrives, and both answers come from the real state rather than the result code. The mirror goes
 * from consent through a fake projection token whose start callback the test keeps, so stopping
 * that callback ends the mirror. reset clears the action callback and stops the mirror after each
 * test, because the manager and projection service are shared instances.
 */
package net.fennora.carman.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.sdk_communication.PxcFrame;
import net.fennora.carman.utils.PermissionCheck;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class ProjectionPermissionTest extends LinkTestBase {
    private final MainApplication app = MainApplication.getInstance();
    /**
     * Shared by the lambdas and by ActionRecorder, so the order across requests and head-unit asks
     * shows in one list.
     */
    private final List<String> results = new ArrayList<>();
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void setUpActivity() {
        // setup() drives the activity to resumed, so it is the top activity the manager hands to
        // callbacks and starts pages from.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void reset() {
        EcManager.getManager().setEcActionCallback(null);
        MediaProjectService.getInstance().stopMirror();
    }

    /** Lets the system's settings page for the action be found. */
    private void settingsPage(String action) {
        // The resolve info is registered for the action together with a package: URI for this app,
        // so the manager's intent has to match both to be found.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = "Settings";
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.android.settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(action, Uri.parse("package:" + app.getPackageName())), info);
    }

    private void leaveAndComeBack() {
        // Runs the full leave-and-return lifecycle, then 200 ms of main-looper time so work posted
        // on resume runs.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void setExempt(boolean exempt) {
        PowerManager pm = app.getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations(app.getPackageName(), exempt);
    }

    /** The consent's answer as the system gives it: a projection token the callback can stop. */
    private static Intent consent(IMediaProjectionCallback[] started) {
        // The Binder carries a local IMediaProjection under its descriptor, so code reading the
        // projection extra gets this object in process and its start call lands here, storing the
        // callback in started[0].
        Binder token = new Binder();
        token.attachInterface(new IMediaProjection.Default() {
            @Override
            public void start(IMediaProjectionCallback callback) {
                started[0] = callback;
            }
        }, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** Answers the pending screen-capture consent. */
    private void answerConsent(int resultCode, Intent data) {
        // Taking the next for-result intent consumes it, and the non-null check proves a consent
        // screen was requested.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(asked);
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EcManagerTest.Recorder connect() {
        EcManagerTest.Recorder r = new EcManagerTest.Recorder();
        EcManager.getManager().setEcStatusCallback(r);
        EcManager.getManager().connectDevice(EcManagerTest.URL, r);
        await(() -> r.events.contains("success"));
        return r;
    }

    private int nextStatusFrame() throws Exception {
        PxcFrame frame = headUnit.awaitFrame(PxcFrame.P2C_EC_STATUS, 2000);
        // Gives -1 when no status frame arrives within 2 s; otherwise the status field from the
        // frame's JSON text.
        return frame == null ? -1 : new org.json.JSONObject(frame.text()).getInt("status");
    }

    @Test
    public void alertWindowAnswersOnReturnWithTheActualState() {
        EcManager.getManager().requestAlertWindowPermission(activity, ok -> results.add("overlay " + ok));
        assertEquals(List.of("overlay false"), results); // no settings page

        settingsPage(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        settingsPage(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // as DemoHomeActivity chains them: the battery request follows the overlay answer
        EcManager.getManager().requestAlertWindowPermission(activity, ok -> {
            results.add("overlay " + ok);
            EcManager.getManager().requestIgnoreBatteryOptimization(activity, b -> results.add("battery " + b));
        });
        // The overlay page is started from the application, not for a result, which is why the
        // answer waits for the activity to come back rather than for a result.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // 300 ms pass without leaving the activity and no new answer comes.
        assertEquals(1, results.size()); // not left yet
        ShadowSettings.setCanDrawOverlays(true);
        leaveAndComeBack();
        assertEquals(List.of("overlay false", "overlay true"), results);
        // leaving during the battery request does not answer it with the overlay state
        leaveAndComeBack();
        assertEquals(2, results.size());
        setExempt(true);
        // The battery page was started for a result on the activity, so delivering that result
        // answers it with the exemption now in place.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(List.of("overlay false", "overlay true", "battery true"), results);
        assertTrue(EcManager.getEcSettings().hasAlertWindowPermission());
    }

    @Test
    public void batteryExemptionAnswersWithTheActualState() {
        EcManager.getManager().requestIgnoreBatteryOptimization(activity, ok -> results.add("battery " + ok));
        assertEquals(List.of("battery false"), results); // no request screen

        settingsPage(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        EcManager.getManager().requestIgnoreBatteryOptimization(activity, ok -> results.add("battery " + ok));
        // Unlike the overlay page, the battery request is started for a result on the activity
        // itself.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        setExempt(true);
        // the result code is not trusted: the state is read
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("battery false", "battery true"), results);
        assertTrue(EcManager.getEcSettings().hasIgnoreBatteryOptimization());
    }

    @Test
    public void mirrorStartsWithTheConsentAndEndsWithTheProjection() throws Exception {
        EcManager.getManager().setEcActionCallback(new ActionRecorder());
        List<String> toasts = new ArrayList<>();
        EcManager.getManager().setEcToastCallback(toasts::add);
        // With no car linked, the request only produces one toast and starts no consent screen.
        EcManager.getManager().requestMirrorProjection(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, toasts.size()); // no car: nothing asked
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        EcManager.getManager().setEcToastCallback(null);

        EcManagerTest.Recorder r = connect();
        EcManager.getManager().requestMirrorProjection(activity);
        // A cancelled consent reports consent false and the status stays at 1.
        answerConsent(Activity.RESULT_CANCELED, null);
        await(() -> results.contains("consent false"));
        assertEquals(1, EcManager.getManager().getEcStatus());

        IMediaProjectionCallback[] started = new IMediaProjectionCallback[1];
        EcManager.getManager().requestMirrorProjection(activity);
        // An accepted consent with a projection token moves the status to 4, sends a status-4
        // frame to the head unit and calls start on the token.
        answerConsent(Activity.RESULT_OK, consent(started));
        await(() -> r.events.contains("status 4"));
        assertTrue(results.contains("consent true"));
        assertNotNull(started[0]);
        assertEquals(4, nextStatusFrame());
        assertTrue(EcManager.getManager().isProjectionConnected());
        assertTrue(EcManager.getEcSettings().hasMediaProjectionPermission());

        // Stopping the projection sets the status back to 1 and sends a status-1 frame.
        started[0].onStop(); // the system ends the projection
        await(() -> r.events.contains("status 1"));
        assertEquals(1, nextStatusFrame());
        assertFalse(EcManager.getManager().isProjectionConnected());
    }

    @Test
    public void requestUtilGoesThroughThePermissionCheck() {
        ShadowSettings.setCanDrawOverlays(true);
        // With the overlay permission already held, the answer is true with no settings page
        // started.
        ProjectionPermissionRequestUtil.requestAlertWindowPermission(activity, ok -> results.add("overlay " + ok));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("overlay true"), results); // held: no page
        assertNull(shadowOf(app).getNextStartedActivity());

        ProjectionPermission.MediaProjectionRequestCallback cb = new ProjectionPermission.MediaProjectionRequestCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                results.add("capture " + resultCode + " " + (data != null));
            }

            @Override
            public void onError(String message) {
                results.add("capture error " + message);
            }
        };
        // The util passes the raw result code (-1 is RESULT_OK) and data to onResult, and a cancel
        // goes to onError with a null message; neither starts a projection.
        ProjectionPermissionRequestUtil.requestMediaProjectionPermission(activity, cb);
        shadowOf(Looper.getMainLooper()).idle();
        answerConsent(Activity.RESULT_OK, consent(new IMediaProjectionCallback[1]));
        ProjectionPermissionRequestUtil.requestMediaProjectionPermission(activity, cb);
        shadowOf(Looper.getMainLooper()).idle();
        answerConsent(Activity.RESULT_CANCELED, null);
        assertEquals(List.of("overlay true", "capture -1 true", "capture error null"), results);
        assertFalse(MediaProjectService.getInstance().isProjectionConnected()); // consent only

        // a runtime type is asked on the top activity
        PermissionCheck.startCheckPermission(PermissionCheck.TYPE_LOCATION, ok -> results.add("location " + ok));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The permissions asked on the top activity must equal what getRequestPermissions(6)
        // returns.
        assertEquals(List.of(PermissionCheck.getRequestPermissions(6)), List.of(asked.requestedPermissions));
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // 0 is PackageManager.PERMISSION_GRANTED, so every requested permission is reported as
        // granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        // Index 3, because three results were recorded before this one.
        assertEquals("location true", results.get(3));
    }

    @Test
    public void netLinkSettingReachesTheHeadUnitAndItsReportComesBack() throws Exception {
        EcManager.getEcSettings().setSettingsChangedCallback((enable, kb) -> results.add(enable + " " + kb));
        connect();
        // On connecting, the manager sends the net-link setting, off by default; enabling it sends
        // it again with true and saves it in fennora_sp.
        assertFalse(new String(headUnit.awaitFrame(PxcFrame.P2C_NET_LINK_SERVICE, 2000).payload).contains("true"));
        EcManager.getEcSettings().setNetLinkServiceEnabled(true);
        assertTrue(new String(headUnit.awaitFrame(PxcFrame.P2C_NET_LINK_SERVICE, 2000).payload).contains("true"));
        assertTrue(app.getSharedPreferences("fennora_sp", 0).getBoolean("net_link_service_enabled", false));
        // The head unit's report of 2048 comes back through the settings callback along with the
        // enabled flag.
        headUnit.reportNetLink(2048);
        await(() -> results.size() == 1);
        assertEquals("true 2048", results.get(0));
        EcManager.getEcSettings().setSettingsChangedCallback(null);
    }

    @Test
    public void headUnitRequestsReachTheActionCallbackWithTheTopActivity() throws Exception {
        ActionRecorder recorder = new ActionRecorder();
        EcManager.getManager().setEcActionCallback(recorder);
        connect();
        // Each ask reaches exactly one callback in the order sent, and every callback gets the
        // same top activity.
        String[] asks = {"alert", "capture", "location", "battery", "storage", "background", "mirror", "navi", "music"};
        for (String ask : asks) headUnit.ask(ask);
        await(() -> results.size() == asks.length);
        assertEquals(List.of("alert", "capture", "location", "battery", "storage", "background", "mirror", "navi", "music"), results);
        assertTrue(recorder.tops.stream().allMatch(top -> top == activity));
        // The true returned by the background-running callback goes back to the head unit in a
        // result frame.
        assertTrue(new String(headUnit.awaitFrame(PxcFrame.P2C_BACKGROUND_RUNNING_RESULT, 2000).payload).contains("true"));
    }

    /**
     * An inner class writing to the outer results list; the consent callback bypasses add, so it
     * records no activity and skips the thread check.
     */
    private class ActionRecorder implements EcActionCallback {
        final List<Activity> tops = new ArrayList<>();

        private void add(String what, Activity top) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(what);
            tops.add(top);
        }

        public void onHandleMediaProjectionPermission(boolean status) { results.add("consent " + status); }
        public void onReceiveTrueMirrorSwitchForeground(Activity a) { add("mirror", a); }
        public void onReceiveRequestAlertPermission(Activity a) { add("alert", a); }
        public void onReceiveRequestMediaProjection(Activity a) { add("capture", a); }
        public void onReceiveOpenNaviSwitchForeground(Activity a) { add("navi", a); }
        public void onReceiveRequestBackgroundLocation(Activity a) { add("location", a); }
        public void onReceiveRequestIgnoreBatteryOptimization(Activity a) { add("battery", a); }
        public void onReceiveOpenLocalMusicSwitchForeground(Activity a) { add("music", a); }
        public void onReceiveRequestReadExternalStoragePermission(Activity a) { add("storage", a); }
        public boolean onReceiveRequestBackgroundRunningPermission(Activity a) { add("background", a); return true; }
    }
}
