/*
 * Builds four equal-width text buttons in one row from LABELS and turns their taps into
 * OnActionListener calls. Every tap and long press goes through onButton with the button's index,
 * and only home and company take a long press. onThemeChanged sets the bar background and the text
 * colour of every button.
 */
package net.fennora.carman.navi.driver.view.child;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.carman.navi.R;
import net.fennora.carman.theme.Theme;

/**
 * The common destinations bar: home and company (tap and long press), favourites and nearby.
 */
public class NeutralDestinationBar extends LinearLayout {
    /**
     * The order sets each button's index, which onButton maps to an action: 0 home, 1 company, 2
     * favourites, 3 nearby.
     */
    private static final int[] LABELS = {R.string.navi_bar_home, R.string.navi_bar_company,
            R.string.navi_bar_favorite, R.string.navi_bar_nearby};
    private final TextView[] buttons = new TextView[LABELS.length];
    private OnActionListener actionListener;

    public interface OnActionListener {
        void onHomeClick();

        void onHomeLongClick();

        void onCompanyClick();

        void onCompanyLongClick();

        void onFavoriteClick();

        void onNearbyClick();
    }

    public NeutralDestinationBar(Context context) {
        this(context, null);
    }

    public NeutralDestinationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < LABELS.length; i++) {
            TextView button = new TextView(context);
            button.setText(LABELS[i]);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(15);
            // The index is copied to a final local so each lambda keeps its own button's position.
            final int index = i;
            button.setOnClickListener(v -> onButton(index, false));
            // Only the first two buttons, home and company, take a long press.
            if (i < 2) button.setOnLongClickListener(v -> onButton(index, true));
            // A width of 0 with weight 1 gives each button an equal share of the row.
            addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            buttons[i] = button;
        }
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void onThemeChanged(Theme theme) {
        setBackground(theme.drawable(getContext(), R.drawable.theme_bg_card_list_item));
        for (TextView button : buttons) {
            button.setTextColor(theme.color(R.color.C_Text_Main));
        }
    }

    private boolean onButton(int index, boolean longClick) {
        OnActionListener l = actionListener;
        // With no listener nothing is called; a long press still returns true and so is consumed,
        // and a tap's return value is ignored.
        if (l == null) return longClick;
        switch (index) {
            case 0:
                if (longClick) l.onHomeLongClick(); else l.onHomeClick();
                break;
            case 1:
                if (longClick) l.onCompanyLongClick(); else l.onCompanyClick();
                break;
            case 2:
                l.onFavoriteClick();
                break;
            // Index 3, nearby, falls to the default.
            default:
                l.onNearbyClick();
                break;
        }
        // Returning true tells a long press it was handled, so no tap follows it.
        return true;
    }
}
