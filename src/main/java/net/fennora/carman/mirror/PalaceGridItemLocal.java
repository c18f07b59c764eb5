/*
 * Home tile whose tap is routed by the grid entry's key to a layer, to an installed app opened for
 * mirroring, or to an activity. Activities start through the base class, which adds a new-task
 * flag off the phone and shows a toast when no activity matches. Unknown keys are only logged.
 */
package net.fennora.carman.mirror;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import net.fennora.carman.ec.music.LocalMusicActivity;
import net.fennora.carman.music.qq.QQMusicApi;
import net.fennora.carman.navi.NewMapLayer;
import net.fennora.carman.navi.layer.NaviMapLayer;
import net.fennora.carman.thirdapp.ui.mirror.MirrorAppManagerLayer;
import net.fennora.carman.utils.L;
import net.fennora.custom.home.palace_grid.PalaceGrid;

/**
 * The library's own features, by key: a tap opens the layer, page or app behind it.
 */
public class PalaceGridItemLocal extends PalaceGridItemBase {
    private static final String TAG = "PalaceGridItemLocal";

    public PalaceGridItemLocal(Context context, PalaceGrid palaceGrid) {
        super(context, palaceGrid);
    }

    @Override
    protected void onItemClick() {
        String key = palaceGrid.getKey();
        L.d(TAG, "click " + key);
        // A switch on a String throws NullPointerException for a null key, so each grid entry of
        // this type needs a key.
        switch (key) {
            case "talkie":
            case "navi":
                // On the phone both keys open the map layer, with talkie arguments only for
                // "talkie". On the car both open the navigation map layer, and "talkie" gets no
                // talkie arguments.
                if (onPhone()) {
                    addLayer(NewMapLayer.class, key.equals("talkie") ? NewMapLayer.talkieArgs() : null);
                    break;
                }
                addLayer(NaviMapLayer.class, null);
                break;
            case "phoneMirrorManager":
                addLayer(MirrorAppManagerLayer.class, null);
                break;
            case "baidu_map":
                openApp("com.baidu.BaiduMap");
                break;
            case "qqMusic":
                openApp(QQMusicApi.PACKAGE);
                break;
            case "xmly":
                openApp("com.ximalaya.ting.android");
                break;
            case "radio":
                // Selector intents let the system choose the default music or browser app instead
                // of naming a package.
                startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
                break;
            case "browse":
                startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER));
                break;
            case "localMusic":
                startActivity(new Intent(getContext(), LocalMusicActivity.class));
                break;
            case "phone":
                // An empty tel: URI opens the dialer with no number filled in.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
                break;
            case "weather":
                startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, palaceGrid.getTitle()));
                break;
            case "setting":
                startActivity(new Intent().setClassName(getContext(), "com.pelriria.sqzx.EcSettingsActivity"));
                break;
            default:
                L.d(TAG, "no page for " + key);
        }
    }
}
