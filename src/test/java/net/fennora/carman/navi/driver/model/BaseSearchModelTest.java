/*
 * Exercises the static search, geocoding, favourite, home and company, and history helpers of
 * BaseSearchModel, plus the one-shot location request, under Robolectric. Most helpers return
 * Observables, which the tests consume through items(). items() subscribes, pumps the main looper
 * until completion and records each emission through a mapping function, so each assertion
 * compares a list of strings or values. Destination updates are seen by registering this test on
 * the default EventBus in homeAndCompany. reset() unregisters it and clears the current fix after
 * every test.
 */
package net.fennora.carman.navi.driver.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.amap.api.maps.model.LatLng;
import com.amap.api.reflect.AMapReflectUtil;

import net.fennora.carman.common.eventbus.EventCenter;
import net.fennora.carman.ec.EcManager;
import net.fennora.carman.navi.database.dao.UserDestinationsDao;
import net.fennora.carman.navi.database.dao.UserFavoriteDao;
import net.fennora.carman.navi.database.dao.UserHistoryDao;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.utils.SearchResultUtil;
import net.fennora.carman.speech.DestinationUpdateEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import io.reactivex.rxjava3.core.Observable;

@RunWith(RobolectricTestRunner.class)
public class BaseSearchModelTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because events are added from whichever thread posts them, while the test reads
     * the list on its own thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void consent() {
        // Consent is given before each test because the geocode and search calls need both flags.
        AMapReflectUtil.updatePrivacyShow(ctx, true, true);
        AMapReflectUtil.updatePrivacyAgree(ctx, true);
    }

    @After
    public void reset() {
        LocationProviderProxy.get().setCurrentLocation(null);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(EventCenter<?> e) {
        // Casts the payload to DestinationUpdateEntity, so any other event type would throw here;
        // each entry reads as event code plus source, e.g. "1100 from -1".
        events.add(e.getEventCode() + " from " + ((DestinationUpdateEntity) e.getData()).getFrom());
    }

    /** The items of a stream as the main thread sees them, snapshot by f when they arrive. */
    private static <T, R> List<R> items(Observable<T> stream, Function<T, R> f) {
        List<R> out = new ArrayList<>();
        // An array so the completion lambda can set it; errors are rethrown as AssertionError so a
        // failed stream fails the test.
        boolean[] done = {false};
        stream.subscribe(t -> out.add(f.apply(t)), e -> { throw new AssertionError(e); }, () -> done[0] = true);
        // At most 500 rounds of main-looper idle plus 10 ms real sleep, giving worker threads time
        // to deliver before completion is asserted.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        assertTrue("stream completes", done[0]);
        return out;
    }

    private static String show(LocationInfo i) {
        // Joins code, error description, address, district and city code, adding the point only
        // when present; an emission with code 1 and no point reads "1 正在查询中 null null null".
        return i.code + " " + i.errorDescription + " " + i.address + " " + i.district + " " + i.cityCode
                + (i.point == null ? "" : " " + i.point.latitude + "," + i.point.longitude);
    }

    private static LocationInfo here() {
        LocationInfo info = new LocationInfo(0);
        info.setPoint(new LatLng(30.578679, 114.463383));
        // City code 027 matters: the name lookup below finds the hotel with 027 but answers 404
        // with 010.
        info.cityCode = "027";
        return info;
    }

    @Test
    public void geocodesBothWays() {
        // Each lookup first emits code 1, then its result; a point without an address ends in 404
        // with a description.
        assertEquals(List.of("1 正在查询中 null null null", "0 正在查询中 东湖路20号东湖咖啡馆 洪山区 027 30.578679,114.463383"),
                items(BaseSearchModel.getAddressByPoint(ctx, new LatLng(30.578679, 114.463383)), BaseSearchModelTest::show));
        assertEquals(List.of("1 正在查询中 null null null", "404 该位置暂无地址信息 null null null"),
                items(BaseSearchModel.getAddressByPoint(ctx, new LatLng(0.5, 0.5)), BaseSearchModelTest::show));
        assertEquals(List.of("1 null null null null", "0 null 东湖路101号 洪山区 null 30.57602,114.47001"),
                items(BaseSearchModel.getAddressByName(ctx, "东湖宾馆", "027"), BaseSearchModelTest::show));
        assertEquals(List.of("1 null null null null", "404 null null null null"),
                items(BaseSearchModel.getAddressByName(ctx, "东湖宾馆", "010"), BaseSearchModelTest::show));
    }

    @Test
    public void favourites() {
        // Index 1 takes the final emission, the one with address and point.
        LocationInfo info = items(BaseSearchModel.getAddressByPoint(ctx, new LatLng(30.578679, 114.463383)), i -> i).get(1);
        Observable<Integer> adding = BaseSearchModel.addFavorite(ctx, info);
        assertTrue(UserFavoriteDao.get().queryAll(ctx).isEmpty()); // the insert waits for the subscription
        // The first add returns 1; adding the same place again returns 0; a different place
        // returns 1.
        assertEquals(List.of(1), items(adding, i -> i));
        assertEquals(List.of(0), items(BaseSearchModel.addFavorite(ctx, info), i -> i));
        SearchAddress other = new SearchAddress();
        other.setName("东湖宾馆");
        other.setPoint_latitude("30.57602");
        other.setPoint_longitude("114.47001");
        assertEquals(List.of(1), items(BaseSearchModel.addFavorite(ctx, other), i -> i));

        SearchAddress asked = SearchResultUtil.convert(info);
        // getFavorite fills in and returns the object it was given, marking it favourite with a
        // row id; an empty address is not found as a favourite.
        SearchAddress merged = items(BaseSearchModel.getFavorite(ctx, asked), w -> w.get()).get(0);
        assertSame(asked, merged);
        assertTrue(merged.isFavorite() && merged.get_id() > 0);
        assertFalse(items(BaseSearchModel.getFavorite(ctx, new SearchAddress()), w -> w.get()).get(0).isFavorite());

        List<SearchAddress> all = items(BaseSearchModel.getFavorites(ctx), w -> w.get()).get(0);
        // Before pinning, the later-added hotel comes first; after setIsStick(1) is saved, the
        // pinned café moves to the top with its full district.
        assertEquals("东湖宾馆", all.get(0).getName());
        SearchAddress pinned = all.get(1);
        pinned.setIsStick(1);
        assertEquals(List.of(1), items(BaseSearchModel.updateFavorite(ctx, pinned), i -> i));
        all = items(BaseSearchModel.getFavorites(ctx), w -> w.get()).get(0);
        assertEquals("东湖路20号东湖咖啡馆 湖北省武汉市洪山区 1", all.get(0).getName() + " " + all.get(0).getDistrict() + " " + all.get(0).getIsStick());
        assertEquals(1, (int) items(BaseSearchModel.getFavorite(ctx, SearchResultUtil.convert(info)), w -> w.get().getIsStick()).get(0));

        assertEquals(List.of(1), items(BaseSearchModel.removeFavorite(ctx, info), i -> i));
        // The "+" suffix would appear if more than one favourite were left after removal.
        assertEquals(List.of("东湖宾馆"), items(BaseSearchModel.getFavorites(ctx), w -> w.get().get(0).getName() + (w.get().size() > 1 ? "+" : "")));
    }

    @Test
    public void homeAndCompany() {
        EventBus.getDefault().register(this);
        LocationInfo home = here();
        home.address = "东湖路20号";
        // With no stored destination the first set emits an empty wrapper; setting the company
        // then emits the stored home, and setting the home again emits the stored company.
        assertEquals(List.of("none"), items(BaseSearchModel.setHomeDestination(ctx, home), w -> w.get() == null ? "none" : "?"));
        SearchAddress company = new SearchAddress();
        company.setName("光谷广场");
        company.setPoint_latitude("30.50802");
        company.setPoint_longitude("114.39901");
        assertEquals(List.of("东湖路20号 30.578679"), items(BaseSearchModel.setCompanyDestination(ctx, company),
                w -> w.get().getDest_address() + " " + w.get().getPoint().latitude));
        assertEquals(List.of("光谷广场 30.50802"), items(BaseSearchModel.setHomeDestination(ctx, here()),
                w -> w.get().getDest_address() + " " + w.get().getPoint().latitude));
        // no point: nothing stored, no event
        assertEquals(List.of("none"), items(BaseSearchModel.setCompanyDestination(ctx, new SearchAddress()), w -> w.get() == null ? "none" : "?"));
        // Three events for the three sets that had a point, in order 1100, 1101, 1100, each from
        // source -1; the pointless company set posted none.
        assertEquals(List.of("1100 from -1", "1101 from -1", "1100 from -1"), events);
        assertNull(UserDestinationsDao.get().queryItem(ctx, 0).getDest_address());
    }

    @Test
    public void historyRowsAreDeleted() {
        // Indices 0 and 2 share a name and type 0, so the list holds three rows newest first, the
        // repeated name at its later position: [武汉站, 加油站, 东湖宾馆].
        String[] names = {"加油站", "东湖宾馆", "加油站", "武汉站"};
        for (int i = 0; i < names.length; i++) {
            SearchAddress a = new SearchAddress();
            a.setName(names[i]);
            a.setType(i % 2 == 0 ? 0 : 2);
            UserHistoryDao.get().add(ctx, a);
        }
        List<SearchAddress> rows = UserHistoryDao.get().queryAll(ctx);
        assertEquals("[武汉站, 加油站, 东湖宾馆]", names(rows));
        // deleteHistory takes a single row here and the full list below, which empties the table.
        BaseSearchModel.deleteHistory(ctx, rows.get(1));
        assertEquals("[武汉站, 东湖宾馆]", names(UserHistoryDao.get().queryAll(ctx)));
        BaseSearchModel.deleteHistory(ctx, UserHistoryDao.get().queryAll(ctx));
        assertEquals("[]", names(UserHistoryDao.get().queryAll(ctx)));
    }

    private static String names(List<SearchAddress> rows) {
        List<String> n = new ArrayList<>();
        for (SearchAddress a : rows) n.add(a.getName());
        return n.toString();
    }

    @Test
    public void tipsAndNearbyAroundTheFix() {
        // Tips and nearby search use the current fix; both answer code 1000 with places around it.
        LocationProviderProxy.get().setCurrentLocation(here());
        SearchAddress typed = new SearchAddress();
        typed.setName("东湖");
        assertEquals(List.of("1000 [东湖咖啡馆, 东湖路公交站, 东湖路加油站, 东湖停车场, 东湖社区医院, 东湖宾馆, 东湖公园]"),
                items(BaseSearchModel.getInputTips(ctx, typed).toObservable(), r -> r.getCode() + " " + names(r.getAddresses())));
        assertEquals(List.of("1000 [东湖路加油站, 中石化加油站(徐东店)] 湖北省武汉市洪山区"),
                items(BaseSearchModel.getNearbyPois(ctx, "加油站", 3000).toObservable(),
                        r -> r.getCode() + " " + names(r.getAddresses()) + " " + r.getAddresses().get(0).getDistrict()));

        // With no current fix the nearby search answers 10091 and an empty list.
        LocationProviderProxy.get().setCurrentLocation(null);
        assertEquals(List.of("10091 []"), items(BaseSearchModel.getNearbyPois(ctx, "加油站", 3000).toObservable(),
                r -> r.getCode() + " " + names(r.getAddresses())));

        List<String> toasts = new ArrayList<>();
        // The toast count shows 1000 raises no toast, while 1804, 10091 and 1901 each raise one;
        // 10091 names the keyword and an unlisted code shows its number.
        for (int code : new int[]{1000, 1804, 10091, 1901}) {
            BaseSearchModel.toastSearchResult(ctx, code, "加油站");
            shadowOf(Looper.getMainLooper()).idle();
            toasts.add(ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of("0 null", "1 搜索失败，请检查网络后重试", "2 无法获取当前位置，不能搜索附近的加油站",
                "3 搜索失败，错误码： 1901"), toasts);
    }

    @Test
    public void startLbsOnceDeliversOneFix() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> fixes = new ArrayList<>();
        // The listener is registered before the one-shot request starts, so it receives the first
        // fix.
        LocationProviderProxy.get().startLbsOnce(new LocationProviderProxy.ILocationListener() {
            @Override
            public void onLbsLocationProvider(LocationInfo info) {
                fixes.add(info.latitude + "," + info.longitude);
            }
        });
        EcManager.getManager().startLbsOnce();
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Two fixes are simulated, but only the first reaches the listener, and it also becomes
        // the current location.
        for (double lat : new double[]{30.5, 31.5}) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(114.4);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("30.5,114.4"), fixes);
        assertEquals(30.5, LocationProviderProxy.get().getCurrentLocation().latitude, 0);
    }
}
