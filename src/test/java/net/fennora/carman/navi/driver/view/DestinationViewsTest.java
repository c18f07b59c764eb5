/*
 * Robolectric tests that drive the neutral destination page and the destination search page inside
 * a real activity and check which listener callbacks the user's actions reach. setUp fixes the
 * current location in the shared LocationProviderProxy and grants location permission and the map
 * privacy flags before any view is built. tearDown clears the location again. Each view's action
 * listener is a dynamic proxy that appends to the shared calls list, so assertions compare the
 * exact order of callbacks. await advances the main looper until asynchronous loading has filled a
 * RecyclerView, and rows turns the visible rows into comparable strings.
 */
package net.fennora.carman.navi.driver.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.reflect.AMapReflectUtil;

import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.inter.CoverInputView;
import net.fennora.carman.common.view.BaseCoverLayout;
import net.fennora.carman.common.view.LoadingView;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.dao.UserHistoryDao;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.theme.ThemeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DestinationViewsTest {
    /**
     * Filled by the recorder proxies and by the cover's Input view. JUnit builds a new test
     * instance for each test method, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private BaseActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so views given to
        // setContentView later are attached and laid out.
        activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AMapReflectUtil.updatePrivacyShow(activity, true, true);
        AMapReflectUtil.updatePrivacyAgree(activity, true);
        // The location is set through the process-wide proxy singleton, so tearDown must reset it
        // to null or it would carry over into later tests.
        LocationInfo here = new LocationInfo(0);
        here.setPoint(new LatLng(30.578679, 114.463383));
        LocationProviderProxy.get().setCurrentLocation(here);
    }

    @After
    public void tearDown() {
        LocationProviderProxy.get().setCurrentLocation(null);
    }

    /** A listener of the interface that records "method name-of-the-SearchAddress". */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        // Each call records the method name, plus a space and the name when the first argument is
        // a SearchAddress, for example "onKeywordItemClick 加油站". A method with no arguments
        // records its name alone. The handler returns null, so it only suits listener interfaces
        // whose methods return void or an object type. A primitive return type would fail with a
        // NullPointerException on unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            calls.add(m.getName() + (args != null && args[0] instanceof SearchAddress ? " " + ((SearchAddress) args[0]).getName() : ""));
            return null;
        });
    }

    private static void await(BooleanSupplier condition) {
        // The loop runs at most 300 rounds. Each round advances looper time by 20 ms and sleeps 10
        // ms of real time so background threads can post results. That caps the wait at about 6 s
        // of looper time and 3 s of wall time. An interrupt ends the loop early.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        // The condition is checked once more here, so a timeout or an interrupt shows up as a test
        // failure instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    /** A tap after a pause, as OnSingleClickListener drops taps that come too fast. */
    private static void tap(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.performClick();
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // getChildCount counts only the rows currently attached to the list, not the adapter's
        // item count, so off-screen items never appear in the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView nav = row.findViewById(R.id.tv_navigation);
            // Adds ">" when the row's navigation button is visible. A result row reads "东湖咖啡馆>", a
            // history row without the button reads just its address.
            names.add(((TextView) row.findViewById(R.id.tv_address)).getText() + (nav.getVisibility() == View.VISIBLE ? ">" : ""));
        }
        return names;
    }

    @Test
    public void neutralPageShowsHistoryAndLiveTips() {
        // The view and a BaseCoverLayout with the cover_root id share one FrameLayout page. The
        // cover holds an Input implementing CoverInputView, so the delete-button step at the end
        // can check that clearInputContent ran.
        NeutralDestinationDriverView view = new NeutralDestinationDriverView(activity);
        FrameLayout page = new FrameLayout(activity);
        page.addView(view);
        BaseCoverLayout cover = new BaseCoverLayout(activity);
        cover.setId(net.fennora.carman.common.R.id.cover_root);
        class Input extends View implements CoverInputView {
            Input() { super(activity); }
            public void clearInputContent() { calls.add("clearInputContent"); }
        }
        cover.addView(new Input());
        page.addView(cover);
        activity.setContentView(page);
        view.setActionListener(recorder(NeutralDestinationDriverView.OnActionListener.class));
        view.onThemeChanged(ThemeManager.get().getMapTheme());
        // The entries are added in the order 加油站 then 武汉站, and the assertion below expects them
        // the other way round. The history list therefore shows the most recently added entry
        // first.
        for (String name : new String[]{"加油站", "武汉站"}) {
            SearchAddress a = new SearchAddress();
            a.setName(name);
            UserHistoryDao.get().add(activity, a);
        }
        view.onLoadHistory(UserHistoryDao.get().queryAll(activity));
        RecyclerView history = view.findViewById(R.id.history_view);
        await(() -> history.getChildCount() == 2);
        assertEquals(List.of("武汉站", "加油站"), rows(history));

        // A long click on row 0 (武汉站) opens a confirm dialog, and its enter button reports
        // onHistoryDeleteClick. The rows are not reloaded afterwards, so row 1 is still 加油站 when
        // it is tapped.
        history.getChildAt(0).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(net.fennora.carman.common.R.id.btn_dialog_enter).performClick();
        tap(history.getChildAt(1));
        assertEquals(List.of("onHistoryDeleteClick 武汉站", "onKeywordItemClick 加油站"), calls);
        // After an empty history the loading view is expected to be visible.
        view.onLoadHistory(new ArrayList<>());
        LoadingView loading = view.findViewById(R.id.loading_view);
        assertEquals(View.VISIBLE, loading.getVisibility());

        EditText search = view.findViewById(R.id.et_search);
        // Setting the text starts an asynchronous tip search. The ViewAnimator then shows child 1,
        // the result list, in place of the history.
        search.setText("东湖");
        RecyclerView results = view.findViewById(R.id.search_result_view);
        await(() -> results.getChildCount() > 0);
        assertEquals(1, ((ViewAnimator) view.findViewById(R.id.view_animator)).getDisplayedChild());
        // Only the first three rows are compared, because the tip search may return more rows than
        // those.
        assertEquals(List.of("东湖咖啡馆>", "东湖路公交站>", "东湖路加油站>"), rows(results).subList(0, 3));
        // The list is cleared so indexes count from the search actions. The row tap is 0 and the
        // enter tap is 1, so the cover's clearInputContent from the delete tap must land at index
        // 2.
        calls.clear();
        tap(results.getChildAt(0));
        // tv_enter submits the typed text itself as a keyword, which is why the second call
        // carries 东湖 and not a POI name.
        tap(view.findViewById(R.id.tv_enter));
        assertEquals(List.of("onPoiItemClick 东湖咖啡馆", "onKeywordItemClick 东湖"), calls);
        tap(view.findViewById(R.id.iv_delete));
        assertEquals("", search.getText().toString());
        assertEquals("clearInputContent", calls.get(2));
        // onRemove is called at the end of each test to detach the view.
        view.onRemove();
    }

    @Test
    public void searchPageHintsByOrderAndListsTips() {
        DestinationSearchDriverView view = new DestinationSearchDriverView(activity);
        activity.setContentView(view);
        view.setActionListener(recorder(DestinationSearchDriverView.OnActionListener.class));
        // The hint follows the order id passed to onAddToMap. Order id 0 expects the home-address
        // hint, and -1 expects the general destination hint.
        DriverData data = new DriverData();
        data.setOrderId(0);
        view.onAddToMap(data);
        EditText search = view.findViewById(R.id.et_search);
        assertEquals("请输入家的地址", search.getHint().toString());
        data.setOrderId(-1);
        view.onAddToMap(data);
        assertEquals("请输入目的地", search.getHint().toString());

        // A first query fills the list, then a second query replaces it. Waiting for a row from
        // the second query matters, because a plain child-count check would already pass on the
        // stale 地铁 rows.
        search.setText("地铁");
        RecyclerView results = view.findViewById(R.id.search_result_view);
        await(() -> results.getChildCount() > 0);
        search.setText("加油");
        await(() -> rows(results).contains("东湖路加油站>"));
        assertEquals(List.of("东湖路加油站>", "中石化加油站(徐东店)>", "东直门加油站>"), rows(results));
        // Both taps go to row 0. The left action area reports onPoiItemClick, and the navigation
        // button reports onItemNavigationClick.
        tap(results.getChildAt(0).findViewById(R.id.ll_left_action));
        tap(results.getChildAt(0).findViewById(R.id.tv_navigation));
        assertEquals(List.of("onPoiItemClick 东湖路加油站", "onItemNavigationClick 东湖路加油站"), calls);
        view.onRemove();
    }
}
