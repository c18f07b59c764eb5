/*
 * Builds the point-picking overlay from one layout and forwards each button to a single
 * OnActionListener, along with texts the view holds: the shown address for the action and
 * favourite buttons, plus the favourite label. The owning driver pushes state in. onAddToMap picks
 * the action label from the order id, and updateAddress or updateFavoriteAddress sets the address
 * while hiding or showing the favourite button. onTrafficEnabled records the traffic state that
 * the traffic button later inverts, and the two animation calls move the centre marker. Clicks
 * that come before setActionListener are dropped.
 */
package net.fennora.carman.navi.driver.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.carman.common.view.OnSingleClickListener;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.theme.Theme;

/**
 * The point-picking page over the map: search box, voice, back; a marker at the map's centre;
 * traffic, zoom and locate buttons; the picked address with the favourite button (general picks
 * only) and the action button of the order. Touches elsewhere reach the map.
 */
public class ClickSelectDriverView extends FrameLayout {
    public interface OnActionListener {
        void onVoiceClick();

        void onBackClick();

        void onFavoriteClick(String addressText, String favoriteLabel);

        void onLocationClick();

        void onTrafficClick(boolean traffic);

        void onZoomOutClick();

        void onZoomInClick();

        void onTopInputClick();

        void onActionClick(String addressText);
    }

    private final View top, bottom;
    private final ImageView back, center;
    private final TextView search, address, favorite, action;
    /**
     * All these buttons take the theme's card background and focus text colour. The first five are
     * reached by index in the constructor and in onTrafficEnabled, so the order must stay as
     * built.
     */
    private final TextView[] buttons;
    private OnActionListener listener;
    private boolean traffic;

    public ClickSelectDriverView(Context context) {
        super(context);
        inflate(context, R.layout.driver_click_select_view, this);
        top = findViewById(R.id.ll_top_container);
        bottom = findViewById(R.id.ll_bottom);
        back = findViewById(R.id.iv_back);
        center = findViewById(R.id.iv_center);
        search = findViewById(R.id.tv_search);
        address = findViewById(R.id.tv_address);
        favorite = findViewById(R.id.tv_favorite);
        action = findViewById(R.id.tv_action);
        buttons = new TextView[]{findViewById(R.id.tv_voice), findViewById(R.id.tv_traffic), findViewById(R.id.tv_zoom_in),
                findViewById(R.id.tv_zoom_out), findViewById(R.id.tv_location), favorite, action};
        onClick(back, () -> listener.onBackClick());
        onClick(search, () -> listener.onTopInputClick());
        onClick(buttons[0], () -> listener.onVoiceClick());
        // Asks for the opposite of the last state given to onTrafficEnabled. The view does not
        // flip traffic itself; the driver must call onTrafficEnabled back.
        onClick(buttons[1], () -> listener.onTrafficClick(!traffic));
        onClick(buttons[2], () -> listener.onZoomInClick());
        onClick(buttons[3], () -> listener.onZoomOutClick());
        onClick(buttons[4], () -> listener.onLocationClick());
        // The label is read back from the button, so the listener learns which of the favourite
        // texts was shown.
        onClick(favorite, () -> listener.onFavoriteClick(address.getText().toString(), favorite.getText().toString()));
        onClick(action, () -> listener.onActionClick(address.getText().toString()));
    }

    private void onClick(View v, Runnable r) {
        v.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener != null) r.run();
            }
        });
    }

    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /** The action button says what the pick is for. */
    public void onAddToMap(DriverData data) {
        // Order ids follow DriverData: 0 home, 1 company, 8 the room's destination. Order -1,
        // order 7 or a null data all fall back to navi_go_here; for example, order 1 gives
        // map_set_company.
        int order = data == null ? -1 : data.getOrderId();
        action.setText(order == 0 ? R.string.map_set_home : order == 1 ? R.string.map_set_company
                : order == 8 ? R.string.map_set_room_end : R.string.navi_go_here);
    }

    /** The address (or a status text) without the favourite button. */
    public void updateAddress(String text) {
        address.setText(text);
        // Hiding the button here means a status text can never be sent to onFavoriteClick.
        favorite.setVisibility(GONE);
    }

    /** The address with the favourite button labelled labelResId. */
    public void updateFavoriteAddress(String text, int labelResId) {
        address.setText(text);
        favorite.setText(labelResId);
        favorite.setVisibility(VISIBLE);
    }

    /**
     * Up and down differ only in the Animation passed in. Both run on the centre marker, and
     * starting one replaces any animation still running on it.
     */
    public void startUpAnimation(Animation animation) {
        center.startAnimation(animation);
    }

    public void startDownAnimation(Animation animation) {
        center.startAnimation(animation);
    }

    public void onTrafficEnabled(boolean enabled) {
        traffic = enabled;
        buttons[1].setSelected(enabled);
    }

    public void onThemeChanged(Theme theme) {
        back.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        top.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_map_inputbox));
        bottom.setBackgroundColor(theme.color(R.color.C_Main_BG));
        search.setHintTextColor(theme.color(R.color.C_InputBox_Tips));
        address.setTextColor(theme.color(R.color.C_Text_Main));
        for (TextView b : buttons) {
            b.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_card_list_item));
            b.setTextColor(theme.color(R.color.C_Text_Focus));
        }
    }
}
