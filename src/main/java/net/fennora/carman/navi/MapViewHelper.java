package net.fennora.carman.navi;

import android.content.Context;

import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.utils.L;

/**
 * The map's extra pages. The map renderer here has no offline map data, so the offline map page
 * only says so.
 */
public class MapViewHelper {
    private final Context context;

    MapViewHelper(Context context) {
        this.context = context;
    }

    public void onAddOfflineMapFragment(int page) {
        L.d("MapViewHelper", "offline map from page " + page);
        CToast.show(context.getString(R.string.follow_no_offline_map));
    }
}
