/*
 * Robolectric tests of the car-side navigation map layer and the page stack held by its
 * MirrorMapDriverManager. The first test opens the map from the car home grid's navi tile and
 * checks the MapView is centered on the fixed location. The second builds the layer directly and
 * walks the stack through add, replace, finish, startForResult, back and replaceAll. Rec pages log
 * each lifecycle call and result so the exact order can be compared. tearDown clears the location
 * and pops every car layer so no layer outlives its test.
 */
package net.fennora.carman.navi.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.common.base.mirror.VirtualScreenRootView;
import net.fennora.carman.mirror.MirrorPalaceGridView;
import net.fennora.carman.mirror.MirrorPalaceGridViewTest;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import headunit.LinkTestBase;

@RunWith(RobolectricTestRunner.class)
public class NaviMapLayerTest extends LinkTestBase {
    /** A car map page that records its life and the results it gets. */
    static class Rec extends MirrorMapDriver {
        /**
         * Entries are appended in call order, giving strings such as "[resume, pause, destroy]".
         */
        final List<String> log = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container) {
            // A bare FrameLayout lets the page exist without any layout resources.
            return new FrameLayout(inflater.getContext());
        }

        @Override public void onResume() { log.add("resume"); }
        @Override public void onPause() { log.add("pause"); }
        @Override public void onDestroy() { log.add("destroy"); }

        @Override
        public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
            // Reads key "k" from the result bundle, so a result must carry a bundle; the test sets
            // it to "v".
            log.add("result " + requestCode + " " + resultCode + " " + data.getString("k"));
            return false;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        LocationProviderProxy.get().setCurrentLocation(null);
        // Skipped when LayerManager has no car implementation, which avoids a NullPointerException
        // on getCarImpl.
        if (LayerManager.get().getCarImpl() != null) LayerManager.get().getCarImpl().popAll();
    }

    private static void here() {
        LocationInfo here = new LocationInfo(0);
        here.setPoint(new LatLng(30.578679, 114.463383));
        LocationProviderProxy.get().setCurrentLocation(here);
    }

    @Test
    public void carGridOpensTheCarMap() throws Exception {
        here();
        // The car grid helper builds the car home grid for headUnit. Clicking its navi tile adds
        // the map layer as the top child of the car container.
        MirrorPalaceGridView car = MirrorPalaceGridViewTest.car(headUnit);
        MirrorPalaceGridViewTest.tile(car, "navi").performClick();
        idle();
        ViewGroup layers = LayerManager.get().getCarImpl().getContainer();
        // The newest layer is the container's last child. Its fl_map_view must hold exactly one
        // MapView, whose camera target must equal the point set by here().
        ViewGroup maps = layers.getChildAt(layers.getChildCount() - 1).findViewById(net.fennora.carman.navi.R.id.fl_map_view);
        assertEquals(1, maps.getChildCount());
        assertEquals(new LatLng(30.578679, 114.463383), ((MapView) maps.getChildAt(0)).getMap().getCameraPosition().target);
    }

    @Test
    public void carMapStack() {
        here();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A VirtualScreenRootView is set as the activity content before the layer is added through
        // LayerManager's car implementation.
        activity.setContentView(new VirtualScreenRootView(activity));
        idle();
        NaviMapLayer layer = new NaviMapLayer();
        LayerManager.get().getCarImpl().add(layer, null);
        idle();
        MirrorMapDriverManager m = layer.getManager();
        // A new layer starts with a single driver, a CarMapDriver. Its view is the MapView, and
        // the IM helper reports it as the current driver.
        assertEquals(1, m.getDriverCount());
        MirrorMapDriver base = (MirrorMapDriver) m.getTop();
        assertTrue(base instanceof CarMapDriver);
        assertEquals(new LatLng(30.578679, 114.463383), ((MapView) base.view).getMap().getCameraPosition().target);
        assertSame(base, layer.getImHelper().getCurrentDriver());

        Rec a = new Rec();
        // Adding a page on top hides the base map view (GONE) and resumes the new page once.
        m.add(a);
        idle();
        assertEquals(View.GONE, base.view.getVisibility());
        assertEquals("[resume]", a.log.toString());
        // Worked count: base, a and y make 3 drivers. replace swaps y for x, so the count stays 3
        // and y logs resume, pause, destroy.
        Rec y = new Rec();
        m.add(y);
        Rec x = new Rec();
        m.replace(x);
        idle();
        assertEquals(3, m.getDriverCount());
        assertEquals("[resume, pause, destroy]", y.log.toString());

        // a page shown by replace sends no result when it goes
        x.finish();
        // Finishing x makes a the top page again. a was paused when y covered it, so its log reads
        // resume, pause, resume.
        idle();
        assertSame(a, m.getTop());
        assertEquals("[resume, pause, resume]", a.log.toString());

        Rec c = new Rec();
        // c is started with request code 7 and sets result 1 with k=v. Back pops c, and a receives
        // "result 7 1 v" after its pause and before its next resume.
        m.startForResult(c, 7);
        idle();
        Bundle data = new Bundle();
        data.putString("k", "v");
        c.setResult(1, data);
        assertTrue(layer.onBackPressed());
        idle();
        assertEquals("[resume, pause, resume, pause, result 7 1 v, resume]", a.log.toString());
        // The base view stays GONE because a is still above it.
        assertEquals(View.GONE, base.view.getVisibility());

        // back pops to the base page, which stays
        assertTrue(layer.onBackPressed());
        // The second back pops a, and the base view becomes visible again. The third back returns
        // false, because the base page cannot be popped.
        idle();
        assertSame(base, m.getTop());
        assertEquals(View.VISIBLE, base.view.getVisibility());
        assertFalse(layer.onBackPressed());

        Rec d = new Rec();
        // replaceAll clears the whole stack, base included. The count of 1 with d on top shows
        // that only d remains.
        m.add(new Rec());
        m.replaceAll(d);
        idle();
        assertEquals(1, m.getDriverCount());
        assertSame(d, m.getTop());
        // popAll destroys d directly from the resumed state, so its log shows no pause: "[resume,
        // destroy]".
        LayerManager.get().getCarImpl().popAll();
        assertEquals("[resume, destroy]", d.log.toString());
    }
}
