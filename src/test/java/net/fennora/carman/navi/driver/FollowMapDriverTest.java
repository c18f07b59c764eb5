/*
 * Drives the follow map page of the activity end to end under Robolectric, starting from a fixed
 * current location, map privacy consent and a freshly reset talkie server. The tests act through
 * small helpers that tap views, press map coordinates, pick dialog items and feed GPS fixes. After
 * each action they check the map's driver type, the car overlay, the camera and the texts shown.
 * The main looper only runs when a helper idles it, so delayed UI work happens at those points.
 * Teardown pops the layers and clears the fix and talkie state so the next test starts from the
 * same place.
 */
package net.fennora.carman.navi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.reflect.AMapReflectUtil;

import net.fennora.carman.EcActivity;
import net.fennora.carman.common.base.ImDispatcher;
import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.navi.NewMapLayer;
import net.fennora.carman.navi.NewMapView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.fragment.TextChatFragment;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.presenter.FollowOverlayManager;
import net.fennora.carman.utils.SpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import headunit.LinkTestBase;
import talkieserver.TalkieServer;

/** The follow map (NewMapView's first page) in EcActivity, with the talkie server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FollowMapDriverTest extends LinkTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    private final TalkieServer server = TalkieServer.get();
    private EcActivity activity;
    private NewMapView map;

    @Before
    public void setUp() {
        // Granted before the activity is built, so the location code can register for the fixes
        // the tests simulate later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Consent is set before any map view exists, because the map and search calls below need
        // both flags set.
        AMapReflectUtil.updatePrivacyShow(app, true, true);
        AMapReflectUtil.updatePrivacyAgree(app, true);
        // This starting fix is what destinationsAndBack expects the car overlay to show again
        // after returning from the destination page.
        LocationInfo here = new LocationInfo(0);
        here.setPoint(new LatLng(30.578679, 114.463383));
        LocationProviderProxy.get().setCurrentLocation(here);
        server.reset();
        // Clearing the stored user id makes the talkie test go through the name dialog instead of
        // reusing an earlier login.
        SpUtil.put(app, SpUtil.KEY_IM_USER_ID, null);
        // setup() takes the activity through create, start and resume before the map layer is
        // pushed.
        activity = Robolectric.buildActivity(EcActivity.class).setup().get();
        LayerManager.get().getPhoneImpl().add(new NewMapLayer(), null);
        // Idling lets the pushed layer attach, and the map is then taken as the last child of the
        // layer container, which relies on it being the newest layer.
        idle();
        ViewGroup layers = activity.findViewById(R.id.layer_container);
        map = (NewMapView) layers.getChildAt(layers.getChildCount() - 1);
    }

    @After
    public void tearDown() {
        LayerManager.get().getPhoneImpl().popAll();
        LocationProviderProxy.get().setCurrentLocation(null);
        ImDispatcher.get().setTalkieEnabled(false);
        // Idling after the resets runs any main-looper work they queued, so it cannot fire during
        // the next test.
        idle();
    }

    private static void idle() {
        // Advances the paused main looper clock by 500 ms and runs every task due in that window;
        // this is the settling step after each action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for answers from other threads (the geocoder). */
    private static void settle(java.util.function.BooleanSupplier condition) {
        // At most 200 rounds of 50 ms looper time plus 10 ms real sleep, i.e. 10 s of looper time
        // and at least 2 s of real time; the real sleep lets other threads post their results, and
        // an interrupt ends the wait early so the assertion decides.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        assertTrue(condition.getAsBoolean());
    }

    private void tap(int id) {
        // Idling first finishes pending layout and posted work before the view is looked up and
        // clicked.
        idle();
        map.findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return map.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void press(LatLng at, long ms) {
        // The coordinate goes through the current projection, so the touched pixel depends on the
        // camera; only DOWN at t and UP at t+ms are sent, with no MOVE, and ms decides between a
        // tap (50) and a long press (800).
        Point p = map.getMap().getProjection().toScreenLocation(at);
        long t = android.os.SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, action == MotionEvent.ACTION_UP ? t + ms : t, action, p.x, p.y, 0);
            map.dispatchTouchEvent(e);
            e.recycle();
        }
        idle();
    }

    private static AlertDialog dialog() {
        // Casts the most recent dialog, so this throws ClassCastException if the latest one is not
        // an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pick(int item) {
        ListView list = dialog().getListView();
        // Uses the laid-out child at the same index as the view, the position and the id.
        list.performItemClick(list.getChildAt(item), item, item);
        idle();
    }

    @Test
    public void followsTheCar() {
        // Type 9 is the driver the page opens with; the other tests return to it after back.
        assertEquals(9, map.getDriver().type());
        FollowOverlayManager car = map.getFollowOverLay();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.58);
        fix.setLongitude(114.47);
        // The bearing of 90 is what the heading-up mode must later turn the camera to.
        fix.setBearing(90);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        assertEquals(new LatLng(30.58, 114.47), car.getCarPosition());
        assertEquals(new LatLng(30.58, 114.47), map.getMap().getCameraPosition().target);
        assertEquals("北向上", text(R.id.btn_follow_car_mode));

        // A tap on the map away from the car unlocks following and shows the free label; 10 s of
        // looper time later the car is locked again.
        press(new LatLng(30.5795, 114.4720), 50);
        assertFalse(car.isCarLock());
        assertEquals("自由", text(R.id.btn_follow_car_mode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(car.isCarLock());

        // Unlocks once more, then each tap on the mode button cycles free, north-up, heading-up
        // with the camera bearing 90 from the fix, and back to north-up.
        press(new LatLng(30.5795, 114.4720), 50);
        tap(R.id.btn_follow_car_mode);
        assertEquals("北向上", text(R.id.btn_follow_car_mode));
        tap(R.id.btn_follow_car_mode);
        assertEquals("车头向上", text(R.id.btn_follow_car_mode));
        assertEquals(90f, map.getMap().getCameraPosition().bearing, 0.01);
        tap(R.id.btn_follow_car_mode);
        assertEquals("北向上", text(R.id.btn_follow_car_mode));
    }

    @Test
    public void cardsOfPlaces() {
        // Zoom 18 centred on the point so the following tap lands on the place and opens its card
        // with that name.
        map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(30.579210, 114.464010), 18));
        press(new LatLng(30.579210, 114.464010), 50);
        assertTrue(shown(R.id.ll_follow_poi));
        assertEquals("东湖咖啡馆", text(R.id.tv_follow_poi_name));

        // The first tap on an empty spot closes the card, the second hides the top bar, the third
        // shows it again.
        press(new LatLng(30.5795, 114.4637), 50);
        assertFalse(shown(R.id.ll_follow_poi));
        press(new LatLng(30.5795, 114.4637), 50);
        assertFalse(shown(R.id.ll_follow_top));
        press(new LatLng(30.5795, 114.4637), 50);
        assertTrue(shown(R.id.ll_follow_top));

        // An 800 ms press is a long press; its address comes back from another thread, so settle
        // waits for the card.
        press(new LatLng(30.5795, 114.4637), 800);
        settle(() -> shown(R.id.ll_follow_poi));
        assertFalse(text(R.id.tv_follow_poi_name).isEmpty());
        // Navigating from the card switches the driver to type 5, and back restores type 9.
        tap(R.id.btn_follow_poi_navi);
        assertEquals(5, map.getDriver().type());
        activity.onBackPressed();
        idle();
        assertEquals(9, map.getDriver().type());
    }

    @Test
    public void destinationsAndBack() {
        tap(R.id.btn_follow_navigation);
        assertEquals(1, map.getDriver().type());
        // While the destination page (type 1) is shown the car overlay has no position; after back
        // it returns to the start fix.
        assertEquals(null, map.getFollowOverLay().getCarPosition());
        activity.onBackPressed();
        idle();
        assertEquals(9, map.getDriver().type());
        assertEquals(new LatLng(30.578679, 114.463383), map.getFollowOverLay().getCarPosition());
        tap(R.id.tv_follow_search);
        assertEquals(1, map.getDriver().type());
        activity.onBackPressed();
        idle();
        assertEquals(9, map.getDriver().type());
    }

    private void answer(String text) {
        ((EditText) dialog().findViewById(R.id.et_talkie_input)).setText(text);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sharedPositionFollowsEachOwnFix() {
        server.login("bob", "Bob");
        String convoy = server.createRoom("bob", "车队");
        // Logs in and joins the room directly through the dispatcher; me is the server record of
        // the resulting self id.
        ImDispatcher.get().login("Ann");
        ImDispatcher.get().joinRoom(convoy);
        TalkieServer.User me = server.user(ImDispatcher.get().getSelfId());
        tap(R.id.btn_follow_room_setting);
        // Turns sharing on, so the simulated fix reaches the server as the user's latitude.
        tap(R.id.btn_setting_share);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.59);
        fix.setLongitude(114.48);
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals(30.59, me.lat, 1e-9);

        // The second tap turns sharing off, so the later fix at 30.60 is not sent and the server
        // keeps 30.59.
        tap(R.id.btn_setting_share);
        fix.setLatitude(30.60);
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals(30.59, me.lat, 1e-9);
    }

    @Test
    public void talkie() {
        server.login("bob", "Bob");
        String convoy = server.createRoom("bob", "车队");
        server.sendText(convoy, "bob", "出发了");
        // The first group tap asks for a name; the stored user id is read after answering, and no
        // room panel is shown yet.
        tap(R.id.btn_follow_group);
        answer("Ann");
        String me = SpUtil.getString(app, SpUtil.KEY_IM_USER_ID, null);
        assertFalse(shown(R.id.ll_follow_room));

        tap(R.id.btn_follow_group);
        // The second tap lists rooms and picking index 0 joins the room created above: two members
        // and no destination button, since none is set.
        pick(0);
        assertTrue(shown(R.id.ll_follow_room));
        assertEquals("车队", text(R.id.tv_follow_room_name));
        assertEquals("2人", text(R.id.tv_follow_room_member));
        assertFalse(shown(R.id.btn_follow_room_dest));

        tap(R.id.btn_follow_room_setting);
        // Mute and share are checked on the server's room record, not only in the UI.
        tap(R.id.btn_setting_mute);
        assertTrue(server.room(convoy).muted.contains(me));
        assertTrue(shown(R.id.tv_follow_room_mute));
        tap(R.id.btn_setting_share);
        assertTrue(server.room(convoy).sharing.contains(me));
        tap(R.id.btn_setting_close);
        // Once the other member shares a location, pressing its marker opens a list whose first
        // item is their name.
        server.setSharing(convoy, "bob", true);
        server.setLocation("bob", 30.5800, 114.4650);
        idle();
        press(new LatLng(30.5800, 114.4650), 50);
        assertEquals("Bob", dialog().getListView().getAdapter().getItem(0));
        dialog().dismiss();

        // the room's destination set by its owner is shown with its card
        server.setDestination(convoy, "bob", 30.607030, 114.424050, "武汉站");
        idle();
        tap(R.id.btn_follow_room_dest);
        assertEquals("房间终点 武汉站", text(R.id.tv_follow_poi_name));

        // the text chat: unread count, then read in the chat page
        assertEquals("1", text(R.id.tv_follow_chat_nums));
        // The count of 1 is the message sent before joining; opening the chat page clears it.
        tap(R.id.btn_follow_chat);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TextChatFragment));
        assertEquals("", text(R.id.tv_follow_chat_nums));
        activity.onBackPressed();
        idle();

        // who speaks: their card while they talk (the user un-mutes first); then the user talks
        tap(R.id.btn_follow_room_setting);
        // This second mute tap un-mutes, since the earlier one muted, so the other member's speech
        // is shown.
        tap(R.id.btn_setting_mute);
        server.startSpeaking(convoy, "bob");
        idle();
        assertEquals("Bob 正在说话", text(R.id.tv_follow_speaking));
        // Pressing the mic while someone else speaks does not take the floor and only changes the
        // label; after they stop, the next tap makes self the speaker and the one after releases
        // it.
        tap(R.id.btn_follow_mic);
        assertEquals("他人正在说话", text(R.id.btn_follow_mic));
        server.stopSpeaking(convoy, "bob");
        idle();
        assertFalse(shown(R.id.tv_follow_speaking));
        tap(R.id.btn_follow_mic);
        assertEquals(me, server.room(convoy).speaking);
        tap(R.id.btn_follow_mic);

        // an own room: its destination is picked on the map
        tap(R.id.btn_follow_room_setting);
        tap(R.id.btn_setting_add);
        // Creating an own room leaves the room joined earlier, which the members check confirms.
        answer("我的房间");
        String mine = map.getImHelper().getCurrentRoom().getId();
        assertFalse(server.room(convoy).members.contains(me));
        // The destination button of an own room opens the map picker (type 2); settle waits until
        // the picked point's address contains the road character, then confirming stores a
        // destination on the server.
        tap(R.id.btn_follow_room_dest);
        assertEquals(2, map.getDriver().type());
        settle(() -> text(R.id.tv_address).contains("路"));
        tap(R.id.tv_action);
        assertEquals(9, map.getDriver().type());
        assertFalse(Double.isNaN(server.room(mine).destLat));

        tap(R.id.btn_follow_room_setting);
        // Going offline hides the room panel and removes self from the room's members.
        tap(R.id.btn_setting_offline);
        assertFalse(shown(R.id.ll_follow_room));
        assertFalse(server.room(mine).members.contains(me));
    }
}
