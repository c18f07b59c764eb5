/*
 * Builds one oval View per page in a centred horizontal row and colours each from the current
 * theme, keeping the selected index so a theme change can repaint. createIndicators rebuilds all
 * dots and then calls onPageSelected, which is also the call for each later page change. A tap
 * only notifies the listener and changes no colour by itself.
 */
package net.fennora.carman.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import net.fennora.carman.ec.R;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;

/**
 * A row of page dots, the selected one highlighted; tapping a dot reports its index.
 */
public class PalaceGridIndicatorView extends LinearLayout {

    /** A dot was tapped. */
    public interface OnSelectedIndexChanged {
        void onSelectedIndexChanged(int index);
    }

    private OnSelectedIndexChanged listener;
    /**
     * Starts from the phone theme; onThemeChanged replaces it.
     */
    private Theme theme = ThemeManager.get().getPhoneTheme();
    private int selected;

    public PalaceGridIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setOnSelectedIndexChanged(OnSelectedIndexChanged listener) {
        this.listener = listener;
    }

    /** Makes count dots with the given one selected. */
    public void createIndicators(int count, int selectedIndex) {
        removeAllViews();
        int size = getResources().getDimensionPixelSize(R.dimen.palace_dot_size);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            // Half a dot's size of margin on each side leaves one dot size between neighbours;
            // e.g. a 10 px dot gets 5 px either side, so dots sit 10 px apart.
            lp.setMargins(size / 2, 0, size / 2, 0);
            // Copied to a final local so each click lambda keeps its own index.
            final int index = i;
            dot.setOnClickListener(v -> {
                if (listener != null) listener.onSelectedIndexChanged(index);
            });
            addView(dot, lp);
        }
        onPageSelected(selectedIndex);
    }

    public void onPageSelected(int index) {
        // An index outside 0..count-1 is still stored but highlights no dot.
        selected = index;
        for (int i = 0; i < getChildCount(); i++) {
            // Each dot gets its own drawable, so colouring one dot never repaints another.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(theme.color(i == index ? R.color.home_dot_selected : R.color.home_dot));
            getChildAt(i).setBackground(shape);
        }
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void onThemeChanged(Theme theme) {
        this.theme = theme;
        // Repaints with the stored selection, since the dots take their colours from the theme
        // only at paint time.
        onPageSelected(selected);
    }
}
