/*
 * Opens the mirror-app manager layer from the car home grid and checks that its pages and grid
 * size follow the screen size the head unit reports. Thirteen launcher apps are installed and the
 * client info reports mirroring on a 500 x 420 screen before the car grid is built. The test then
 * checks the page count and cell layout, that a cell starts its app, and that the car's home key
 * closes the layer. Finally initPage is called directly with a small and a large size to check the
 * limits on columns and rows.
 */
package net.fennora.carman.thirdapp.ui.mirror;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import net.fennora.carman.common.base.MainApplication;
import net.fennora.carman.common.base.mirror.LayerManager;
import net.fennora.carman.mirror.MirrorPalaceGridView;
import net.fennora.carman.mirror.MirrorPalaceGridViewTest;
import net.fennora.carman.thirdapp.R;
import net.fennora.carman.thirdapp.present.TxzAppToolsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import headunit.LinkTestBase;

/** The mirror-app manager layer, opened from the car's home grid. */
@RunWith(RobolectricTestRunner.class)
public class MirrorAppManagerLayerTest extends LinkTestBase {

    @Test
    public void carTileOpensIt_columnsAndRowsFromTheScreen_appsInPages() throws Exception {
        // Thirteen apps are one more than a full page of 4 x 3 cells, which forces a second page.
        for (int i = 0; i < 13; i++) TxzAppToolsTest.install("com.example.app" + i, "App " + i, false);
        headUnit.getClientInfo().put("screenMirroring", true).put("screenWidth", 500).put("screenHeight", 420);
        // The phone-side page must exist before the car tile is clicked.
        MirrorPalaceGridViewTest.phone(); // the phone page that opens apps for the car
        MirrorPalaceGridView car = MirrorPalaceGridViewTest.car(headUnit);
        MirrorPalaceGridViewTest.tile(car, "phoneMirrorManager").performClick();
        // The tile click adds exactly one layer, which is the container's child 0.
        assertEquals(1, LayerManager.get().getCarImpl().getLayerCount());
        View root = LayerManager.get().getCarImpl().getContainer().getChildAt(0);
        MirrorPalaceGridViewTest.idle();

        // 500 x 420 px, cells of 96: 5 columns leave 20 px for 4 gaps (too few), so 4; 3 rows
        ViewPager pager = root.findViewById(R.id.view_pager2);
        // 13 apps in pages of 12 cells give 2 pages and 2 indicator dots. The first page is full
        // with 12 cells.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) root.findViewById(R.id.indicator_view)).getChildCount());
        ViewGroup first = (ViewGroup) pager.getChildAt(0);
        assertEquals(12, first.getChildCount());
        // Cells 0 and 3 share a top, so the first row holds 4 cells. Cells 0 and 4 share a left,
        // so the fifth cell starts the next row.
        assertEquals(first.getChildAt(0).getTop(), first.getChildAt(3).getTop());
        assertEquals(first.getChildAt(0).getLeft(), first.getChildAt(4).getLeft());
        first.getChildAt(0).performClick();
        // Clicking the first cell starts com.example.app0 on the phone.
        assertEquals("com.example.app0", shadowOf(MainApplication.getInstance()).getNextStartedActivity().getComponent().getPackageName());

        // the car's home key closes the layer
        headUnit.pressHome();
        // The layer count drops to 0 after the home key; the test waits for it because the key
        // arrives through the link.
        await(() -> LayerManager.get().getCarImpl().getLayerCount() == 0);

        // at least 2 columns and 2 rows, at most 6 columns
        MirrorAppManagerLayer layer = new MirrorAppManagerLayer();
        // The layer is added directly so initPage can be called with chosen sizes. 150 x 150 is
        // raised to the minimum of 2 x 2, and 2000 x 1200 is capped at 6 columns.
        LayerManager.get().getCarImpl().add(layer, null);
        layer.initPage(150, 150);
        assertEquals(2, layer.colCount);
        assertEquals(2, layer.rowCount);
        layer.initPage(2000, 1200);
        assertEquals(6, layer.colCount);
    }
}
