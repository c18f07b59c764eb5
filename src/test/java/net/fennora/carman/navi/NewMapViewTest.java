/*
 * Drives the phone's map page (NewMapView) in EcActivity's layer stack under Robolectric; before
 * each test location permission is granted, the AMap privacy flags are set to agreed and a fixed
 * current location is set. open() builds EcActivity, clicks its home grid's navi tile through
 * MirrorPalaceGridViewTest.tile and taps the follow-navigation button; the map is the top child of
 * layer_container, and its driver's type() tells which page is shown, which tests wait on after
 * each tap. tap() first advances the looper a second so single-click guards take the tap, and
 * settle() polls while advancing looper time for debounced searches and delayed answers. Tests
 * cover common destinations, point picking, search per order, favourites, nearby places, route
 * planning with navigation reaching the head unit, and voice input.
 */
package net.fennora.carman.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.reflect.AMapReflectUtil;
import com.pelriria.sqzx.DemoHomeActivity;

import net.fennora.carman.EcActivity;
import net.fennora.carman.common.base.MapSwitchManager;
import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.ec.EcManagerTest;
import net.fennora.carman.mirror.MirrorPalaceGridView;
import net.fennora.carman.mirror.MirrorPalaceGridViewTest;
import net.fennora.carman.navi.database.dao.UserDestinationsDao;
import net.fennora.carman.navi.database.dao.UserFavoriteDao;
import net.fennora.carman.navi.database.dao.UserHistoryDao;
import net.fennora.carman.navi.database.model.Destination;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import headunit.LinkTestBase;
import voiceengine.VoiceEngine;

/** The phone's map in EcActivity's layer stack, driven through its pages, the map and back. */
@RunWith(RobolectricTestRunner.class)
public class NewMapViewTest extends LinkTestBase {
    /**
     * The application context, used for the DAOs and the AMap privacy calls.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open() or by planRouteAndNavigation; map() and back() go through it.
     */
    private EcActivity activity;

    @Before
    public void setUp() {
        // Fine location is granted before any map is built, so the page can use the location set
        // by here().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AMapReflectUtil.updatePrivacyShow(app, true, true);
        AMapReflectUtil.updatePrivacyAgree(app, true);
        // The default location for every test; the route and locate-me steps move it with here().
        here(30.578679, 114.463383);
    }

    @After
    public void tearDown() {
        // Clears the location and stops navigation, so the next test starts with neither.
        LocationProviderProxy.get().setCurrentLocation(null);
        EcManager.getManager().stopNavigation();
        // pointPicking turns agreement off midway; setting it back here covers a failure before it
        // does so itself.
        AMapReflectUtil.updatePrivacyAgree(app, true);
    }

    private static void here(double lat, double lon) {
        // A LocationInfo built with 0 and given only a point; the current location is replaced,
        // and tv_location taps read it.
        LocationInfo info = new LocationInfo(0);
        info.setPoint(new LatLng(lat, lon));
        LocationProviderProxy.get().setCurrentLocation(info);
    }

    /** EcActivity, the map from its home grid's navi tile, and its navigation button (the common destinations). */
    private void open() {
        activity = Robolectric.buildActivity(EcActivity.class).setup().get();
        ViewGroup root = activity.findViewById(R.id.ec_root);
        MirrorPalaceGridViewTest.tile((MirrorPalaceGridView) root.getChildAt(0), "navi").performClick();
        await(() -> true);
        // The button opens the common-destinations page, type 1, and the tap waits for it.
        tap(view(R.id.btn_follow_navigation), 1);
    }

    private NewMapView map() {
        ViewGroup layers = activity.findViewById(R.id.layer_container);
        // The last child of layer_container is the top layer; after back() that is the layer
        // below, so views must be looked up again.
        return (NewMapView) layers.getChildAt(layers.getChildCount() - 1);
    }

    private int type() {
        return map().getDriver().type();
    }

    /**
     * Looks up in the current top map only; a view held across a page change may be stale.
     */
    private <T extends View> T view(int id) {
        return map().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A tap after a pause (OnSingleClickListener drops fast taps), then the answers. */
    private static void tap(View v) {
        // One second of looper time passes before the click, so a guard that drops taps close
        // together accepts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
        await(() -> true);
    }

    /** A tap that opens the page of the type. */
    private void tap(View v, int type) {
        tap(v);
        // The page change may be asynchronous, so the type is polled after the click.
        await(() -> type() == type);
    }

    private void back() {
        // Closes the top page or fragment; a route page (5) goes back to its pick page (2), and
        // the last page closes the layer.
        activity.onBackPressed();
        await(() -> true);
    }

    /** Waits in looper time too (debounces, delays). */
    private static void settle(java.util.function.BooleanSupplier condition) {
        // Up to 300 rounds of 50 ms looper time and a 10 ms sleep, about 15 s of looper time, give
        // background answers time to arrive; if the condition still fails, or the sleep is
        // interrupted, the assertion decides.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        assertTrue(condition.getAsBoolean());
    }

    private View bar(int i) {
        // Bar entries by position as the tests use them: 0 the home entry (destination 0), 1
        // destination 1, 2 the favourites list and 3 nearby places.
        return ((ViewGroup) view(R.id.bar)).getChildAt(i);
    }

    /**
     * Only children the RecyclerView has laid out are read, so rows beyond its view are left out.
     */
    private List<String> rows(int listId) {
        RecyclerView list = view(listId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_address)).getText().toString());
        }
        return names;
    }

    private void touch(int action, float x, float y, long down, long at) {
        // down is the gesture's start time and at this event's time; the event goes through the
        // map view itself, as a finger would.
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        map().dispatchTouchEvent(e);
        e.recycle();
    }

    private static SearchAddress place(String id, String name, double lat, double lon) {
        SearchAddress a = new SearchAddress();
        a.setPoi_id(id);
        a.setName(name);
        // Type 2 and string coordinates match what the DAOs store for a found place.
        a.setType(2);
        a.setPoint_latitude(Double.toString(lat));
        a.setPoint_longitude(Double.toString(lon));
        return a;
    }

    @Test
    public void commonDestinations() {
        // One history entry exists before the map opens, so the destinations page lists it.
        UserHistoryDao.get().add(app, place("B0A002", "东湖咖啡馆", 30.579210, 114.464010));
        open();
        assertEquals(1, type());
        settle(() -> rows(R.id.history_view).equals(List.of("东湖咖啡馆")));
        RecyclerView history = view(R.id.history_view);
        // A row's navigation button opens the route page, type 5, for that place.
        tap(history.getChildAt(0).findViewById(R.id.tv_navigation), 5);
        assertEquals("东湖咖啡馆", text(R.id.tv_address));
        back();
        // With no home set, the home entry opens the pick page, type 2, whose action offers to set
        // home.
        tap(bar(0), 2);
        assertEquals("设为家", text(R.id.tv_action));
        back();
        // Once destination 0 is set, the same entry plans a route, and the page shows its total
        // distance.
        UserDestinationsDao.get().update(app, 0, 30.607030, 114.424050, "武汉站");
        tap(bar(0), 5);
        assertEquals("全程 4.9 公里", text(R.id.tv_distance));
        back();
        // A long click edits home instead: the pick page opens on the saved place.
        bar(0).performLongClick();
        await(() -> type() == 2 && text(R.id.tv_address).equals("武汉站"));
        back();

        EditText search = view(R.id.et_search);
        search.setText("东湖");
        // Typing runs a debounced search, hence settle(); tv_enter then opens the pick page on the
        // first result.
        settle(() -> rows(R.id.search_result_view).contains("东湖咖啡馆"));
        tap(view(R.id.tv_enter));
        await(() -> type() == 2 && text(R.id.tv_address).equals("东湖咖啡馆"));
        back();
        // The typed keyword joins the history after the place, as its own row.
        settle(() -> rows(R.id.history_view).equals(List.of("东湖咖啡馆", "东湖")));
        ((RecyclerView) view(R.id.history_view)).getChildAt(1).performLongClick();
        // A long click on a history row asks for confirmation; the dialog's enter button deletes
        // the row.
        ShadowDialog.getLatestDialog().findViewById(net.fennora.carman.common.R.id.btn_dialog_enter).performClick();
        settle(() -> rows(R.id.history_view).equals(List.of("东湖咖啡馆")));
        back();
        // Going back leaves the search page, type 9, and one more back closes the map layer.
        assertEquals(9, type());
        back();
        assertEquals(0, LayerManager.get().getPhoneImpl().getLayerCount());
    }

    @Test
    public void pointPicking() {
        UserHistoryDao.get().add(app, place("B0A002", "东湖咖啡馆", 30.579210, 114.464010));
        open();
        tap(bar(1), 2);
        // Waits past the empty address and the placeholder shown while the lookup runs.
        settle(() -> !text(R.id.tv_address).isEmpty() && !text(R.id.tv_address).equals("正在查询中"));
        tap(view(R.id.tv_action));
        settle(() -> ShadowDialog.getLatestDialog() != null);
        // The action saved the picked place as destination 1 before the dialog appeared.
        assertEquals("东湖路20号东湖咖啡馆", UserDestinationsDao.get().queryItem(app, 1).getDest_address());
        // the home is not set: the dialog offers to set it, and the page stays
        assertEquals("家的地址未设置", ((TextView) ShadowDialog.getLatestDialog().findViewById(net.fennora.carman.common.R.id.tv_dialog_title)).getText());
        // The dialog's enter opens the set-home page in fragment_container over the map; back
        // removes it and leaves type 2.
        ShadowDialog.getLatestDialog().findViewById(net.fennora.carman.common.R.id.btn_dialog_enter).performClick();
        await(() -> true);
        ViewGroup fragments = activity.findViewById(R.id.fragment_container);
        assertEquals("设为家", ((TextView) fragments.getChildAt(0).findViewById(R.id.tv_action)).getText());
        back();
        assertEquals(0, fragments.getChildCount());
        assertEquals(2, type());
        back();
        tap(bar(0), 2);
        // A 150 ms drag of 40 px right and 60 px down; the map follows the finger, so the centre
        // moves north and west of the start point.
        long t = SystemClock.uptimeMillis();
        float x = map().getWidth() / 2f, y = map().getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y, t, t);
        touch(MotionEvent.ACTION_MOVE, x + 20, y + 30, t, t + 50);
        touch(MotionEvent.ACTION_MOVE, x + 40, y + 60, t, t + 100);
        touch(MotionEvent.ACTION_UP, x + 40, y + 60, t, t + 150);
        LatLng centre = map().getMap().getCameraPosition().target;
        assertTrue(centre.latitude > 30.578679 && centre.longitude < 114.463383);
        settle(() -> text(R.id.tv_address).equals("徐东大街66号徐东停车场"));
        // The action saves the centre as home and returns to the destinations page, type 1.
        tap(view(R.id.tv_action), 1);
        Destination home = UserDestinationsDao.get().queryItem(app, 0);
        assertEquals(centre, home.getPoint());

        // a general pick: a place, a tapped POI, the favourite toggle, locate-me, the route
        settle(() -> rows(R.id.history_view).equals(List.of("东湖咖啡馆")));
        tap(((RecyclerView) view(R.id.history_view)).getChildAt(0), 2);
        settle(() -> text(R.id.tv_address).equals("东湖咖啡馆") && text(R.id.tv_favorite).equals("收藏"));
        // A place opened from history is shown at zoom 15.
        assertEquals(15f, map().getMap().getCameraPosition().zoom, 0);
        tap(view(R.id.tv_zoom_in));
        tap(view(R.id.tv_traffic));
        assertTrue(map().getMap().isTrafficEnabled() && view(R.id.tv_traffic).isSelected());
        // The POI's screen point comes from the map's projection, so a down and up 80 ms apart
        // there is a tap on it.
        Point poi = map().getMap().getProjection().toScreenLocation(new LatLng(30.580120, 114.465240));
        t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, poi.x, poi.y, t, t);
        touch(MotionEvent.ACTION_UP, poi.x, poi.y, t, t + 80);
        settle(() -> text(R.id.tv_address).equals("东湖路加油站"));
        // The favourite toggle stores the place and its label changes; a second tap deletes it
        // again.
        tap(view(R.id.tv_favorite));
        settle(() -> text(R.id.tv_favorite).equals("取消收藏"));
        assertEquals("东湖路加油站", UserFavoriteDao.get().queryAll(app).get(0).getName());
        tap(view(R.id.tv_favorite));
        settle(() -> text(R.id.tv_favorite).equals("收藏"));
        assertTrue(UserFavoriteDao.get().queryAll(app).isEmpty());
        // After the location moves, tv_location centres there and looks up the new address, and
        // the favourite label shows the unfavourited state.
        here(30.585510, 114.456020);
        tap(view(R.id.tv_location));
        settle(() -> text(R.id.tv_address).equals("徐东大街120号中石化加油站(徐东店)"));
        assertEquals("收藏", text(R.id.tv_favorite));
        // the search service refuses the lookup: the page says so
        AMapReflectUtil.updatePrivacyAgree(app, false);
        tap(view(R.id.tv_location));
        settle(() -> text(R.id.tv_address).equals("地址查询失败"));
        AMapReflectUtil.updatePrivacyAgree(app, true);
        tap(view(R.id.tv_location));
        settle(() -> text(R.id.tv_address).equals("徐东大街120号中石化加油站(徐东店)"));
        // The action on a picked place opens its route; back returns to the pick page, then to the
        // destinations page.
        tap(view(R.id.tv_action), 5);
        assertEquals("徐东大街120号中石化加油站(徐东店)", text(R.id.tv_address));
        back();
        assertEquals(2, type());
        back();
        assertEquals(1, type());
    }

    @Test
    public void searchPicksPerOrder() {
        open();
        tap(bar(0), 2);
        // Search from the home pick opens type 3, whose hint asks for the home address.
        tap(view(R.id.tv_search), 3);
        EditText search = view(R.id.et_search);
        assertEquals("请输入家的地址", search.getHint().toString());
        search.setText("加油");
        settle(() -> rows(R.id.search_result_view).contains("东湖路加油站"));
        // The row's left action opens the pick page on that result; its action then saves it as
        // home.
        tap(((RecyclerView) view(R.id.search_result_view)).getChildAt(0).findViewById(R.id.ll_left_action), 2);
        settle(() -> text(R.id.tv_address).equals("东湖路加油站"));
        tap(view(R.id.tv_action));
        settle(() -> UserDestinationsDao.get().queryItem(app, 0) != null);
        assertEquals("东湖路加油站", UserDestinationsDao.get().queryItem(app, 0).getDest_address());

        // A driver with from=1 replaces the page as type 3; a result's navigation button then
        // opens its route.
        DriverData data = new DriverData();
        data.setFrom(1);
        map().replaceDriver(3, data);
        ((EditText) view(R.id.et_search)).setText("停车场");
        settle(() -> rows(R.id.search_result_view).contains("东湖停车场"));
        tap(((RecyclerView) view(R.id.search_result_view)).getChildAt(0).findViewById(R.id.tv_navigation), 5);
        assertEquals("东湖停车场", text(R.id.tv_address));
        back();
        assertEquals(3, type());
        // With an order id set, the same left action returns to type 1 and the result ends up in
        // the favourites.
        data.setOrderId(7);
        map().replaceDriver(3, data);
        ((EditText) view(R.id.et_search)).setText("停车场");
        settle(() -> rows(R.id.search_result_view).contains("东湖停车场"));
        tap(((RecyclerView) view(R.id.search_result_view)).getChildAt(0).findViewById(R.id.ll_left_action), 1);
        assertEquals("东湖停车场", UserFavoriteDao.get().queryAll(app).get(0).getName());
    }

    @Test
    public void favouritesAndNearby() {
        UserFavoriteDao.get().add(app, place("B0A005", "东湖宾馆", 30.576020, 114.470010));
        open();
        // The favourites entry opens type 8, listing the stored favourite; a row opens its route.
        tap(bar(2), 8);
        settle(() -> rows(R.id.rv_list).equals(List.of("东湖宾馆")));
        tap(((RecyclerView) view(R.id.rv_list)).getChildAt(0), 5);
        assertEquals("东湖宾馆", text(R.id.tv_address));
        back();
        back();
        // Nearby opens type 11 on its first category; the second category lists car parks.
        tap(bar(3), 11);
        settle(() -> rows(R.id.rv_list).equals(List.of("东湖路加油站", "中石化加油站(徐东店)")));
        tap(((ViewGroup) view(R.id.ll_categories)).getChildAt(1));
        settle(() -> rows(R.id.rv_list).equals(List.of("东湖停车场", "徐东停车场")));
        tap(((RecyclerView) view(R.id.rv_list)).getChildAt(1).findViewById(R.id.tv_navigation), 5);
        assertEquals("徐东停车场", text(R.id.tv_address));
    }

    @Test
    public void planRouteAndNavigation() {
        EcManagerTest.Recorder recorder = new EcManagerTest.Recorder();
        // Connected first, so the navigation destination reaches the head unit.
        EcManager.getManager().connectDevice(EcManagerTest.URL, recorder);
        await(() -> recorder.events.contains("success"));
        // The location is set to the coordinates saved as home elsewhere in these tests.
        here(30.607030, 114.424050);
        DemoHomeActivity demo = Robolectric.buildActivity(DemoHomeActivity.class).setup().get();
        tap(demo.findViewById(com.pelriria.sqzx.R.id.btn_start_navi));
        // The demo's button starts a plan-route intent; EcActivity built with it opens straight on
        // the route page.
        Intent next = shadowOf(demo).getNextStartedActivity();
        assertEquals(MapSwitchManager.ACTION_PLAN_ROUTE, next.getAction());
        activity = Robolectric.buildActivity(EcActivity.class, next).setup().get();
        await(() -> true);
        assertEquals(5, type());
        assertEquals("华莱士(武东店)", text(R.id.tv_address));
        assertEquals("全程 4.9 公里", text(R.id.tv_distance));
        assertFalse(EcManager.getManager().isOnNavigation());
        tap(view(R.id.tv_navigation));
        // Navigation starts from the route page, the button's text changes, and the head unit gets
        // the destination; stopping from the demo clears it there.
        assertTrue(EcManager.getManager().isOnNavigation());
        assertEquals("结束导航", text(R.id.tv_navigation));
        await(() -> "华莱士(武东店)".equals(headUnit.getNaviDestination()));
        tap(demo.findViewById(com.pelriria.sqzx.R.id.btn_stop_navi));
        assertFalse(EcManager.getManager().isOnNavigation());
        await(() -> headUnit.getNaviDestination() == null);
        back();
        assertEquals(0, LayerManager.get().getPhoneImpl().getLayerCount());
    }

    @Test
    public void voicePage() {
        open();
        tap(bar(0), 2);
        tap(view(R.id.tv_voice));
        ViewGroup fragments = activity.findViewById(R.id.fragment_container);
        // Voice on the home pick opens a prompt fragment and the voice dialog; saying a place
        // saves it as home and closes both.
        assertEquals("请说出家的地址", ((TextView) fragments.findViewById(R.id.tv_speech_prompt)).getText());
        assertTrue(VoiceEngine.get().isDialogOpen());
        VoiceEngine.get().input("武汉站");
        settle(() -> type() == 1);
        assertEquals(0, fragments.getChildCount());
        assertFalse(VoiceEngine.get().isDialogOpen());
        assertEquals(new LatLng(30.60703, 114.42405), UserDestinationsDao.get().queryItem(app, 0).getPoint());

        // Opens a general pick page, type 2; voice there opens that place's route as a second
        // layer, and back returns to the pick page.
        MapSwitchManager.get().toMapClickSelect(-1, null, null, null);
        await(() -> type() == 2);
        tap(view(R.id.tv_voice));
        VoiceEngine.get().input("武汉站");
        settle(() -> LayerManager.get().getPhoneImpl().getLayerCount() == 2);
        assertEquals(5, type());
        assertEquals("武汉站", text(R.id.tv_address));
        back();
        assertEquals(2, type());
    }
}
