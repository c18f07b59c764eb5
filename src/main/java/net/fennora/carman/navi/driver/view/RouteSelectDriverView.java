/*
 * Builds the route page from driver_route_select_view, with a top bar (back, title, destination)
 * and a bottom bar (distance and navigation button). Its two clicks reach OnActionListener only
 * once setActionListener has supplied one. show fills in the destination and length, setNavigating
 * picks the button text, and onThemeChanged repaints both bars.
 */
package net.fennora.carman.navi.driver.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.carman.common.view.OnSingleClickListener;
import net.fennora.carman.navi.R;
import net.fennora.carman.theme.Theme;

/**
 * The route page over the map: back, the destination, the route's length and the start / stop
 * navigation button.
 */
public class RouteSelectDriverView extends FrameLayout {
    public interface OnActionListener {
        void onBackClick();

        void onNavigationClick();
    }

    private final View top, bottom;
    private final ImageView back;
    private final TextView title, address, distance, navigation;
    private OnActionListener listener;

    public RouteSelectDriverView(Context context) {
        super(context);
        inflate(context, R.layout.driver_route_select_view, this);
        top = findViewById(R.id.ll_top_container);
        bottom = findViewById(R.id.ll_bottom);
        back = findViewById(R.id.iv_back);
        title = findViewById(R.id.tv_title);
        address = findViewById(R.id.tv_address);
        distance = findViewById(R.id.tv_distance);
        navigation = findViewById(R.id.tv_navigation);
        // Each click checks the listener at click time, so a listener set later still gets it;
        // with none set, the click is ignored.
        back.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) listener.onBackClick();
            }
        });
        navigation.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) listener.onNavigationClick();
            }
        });
    }

    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /** The destination and the route's length in metres (kilometres from 1000 m). */
    public void show(String name, float metres) {
        address.setText(name);
        // Below 1000 the metres are rounded to a whole number, e.g. 849.6 passes 850 to
        // map_distance_m; from 1000 the value is divided as a float, e.g. 1500 passes 1.5 to
        // map_distance_km.
        distance.setText(metres < 1000 ? getContext().getString(R.string.map_distance_m, Math.round(metres))
                : getContext().getString(R.string.map_distance_km, metres / 1000));
    }

    public void setNavigating(boolean navigating) {
        // True shows the stop text and false the start text; the click itself always goes to
        // onNavigationClick, and the caller tells the two apart.
        navigation.setText(navigating ? R.string.map_stop_navigation : R.string.map_start_navigation);
    }

    public void onThemeChanged(Theme theme) {
        back.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        top.setBackgroundColor(theme.color(R.color.C_Main_BG));
        bottom.setBackgroundColor(theme.color(R.color.C_Main_BG));
        title.setTextColor(theme.color(R.color.C_Text_Main));
        address.setTextColor(theme.color(R.color.C_Text_Main));
        distance.setTextColor(theme.color(R.color.C_Text_Scend));
        navigation.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_map_search_enter));
        // The button text stays white whatever the theme, over the themed button background.
        navigation.setTextColor(0xFFFFFFFF);
    }
}
