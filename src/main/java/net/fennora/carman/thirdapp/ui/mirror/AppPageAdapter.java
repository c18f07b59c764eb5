/*
 * Turns a list of pages, each a list of items, into ViewPager pages built entirely in code.
 * instantiateItem makes one FrameLayout per page and places each item in a grid cell by its index,
 * using the layer's column count and gaps. Subclasses fill the icon and name through bind and
 * handle taps through onClick. Because getItemPosition returns POSITION_NONE, setPages causes
 * every page to be rebuilt.
 */
package net.fennora.carman.thirdapp.ui.mirror;

import android.graphics.Outline;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import net.fennora.carman.theme.ThemeManager;
import net.fennora.carman.thirdapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a manager layer: each item in its cell of the layer's grid (columns, rows and gaps
 * from initPage), a rounded icon over its name; a tap hands the item to {@link #onClick}.
 */
abstract class AppPageAdapter<T> extends PagerAdapter {
    private final MirrorManagerAppBaseLayer layer;
    /**
     * Starts empty, so getCount is 0 until setPages runs; setPages keeps the list it is given
     * without copying it.
     */
    private List<List<T>> pages = new ArrayList<>();

    AppPageAdapter(MirrorManagerAppBaseLayer layer) {
        this.layer = layer;
    }

    void setPages(List<List<T>> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    abstract void bind(T item, ImageView icon, TextView name);

    abstract void onClick(T item);

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes ViewPager destroy and re-create every page after
        // notifyDataSetChanged, so new data always shows.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(container.getContext());
        // The cell side in pixels, used both as the name's width and as the grid step.
        int size = layer.getResources().getDimensionPixelSize(R.dimen.mirror_app_manager_item_size);
        List<T> items = pages.get(position);
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            LinearLayout cell = new LinearLayout(container.getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView icon = new ImageView(container.getContext());
            icon.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // Evaluated at outline time with the view's final size; together with
                    // setClipToOutline, this draws the icon with rounded corners.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), layer.mAppIconRadius);
                }
            });
            icon.setClipToOutline(true);
            cell.addView(icon, new LinearLayout.LayoutParams(layer.mAppIconSize, layer.mAppIconSize));
            TextView name = new TextView(container.getContext());
            name.setGravity(Gravity.CENTER);
            name.setSingleLine();
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            // The colour comes from the theme that is current when the page is built; after a
            // theme switch it changes only when the page is rebuilt.
            name.setTextColor(ThemeManager.get().getPhoneTheme().color(R.color.home_tile_text));
            cell.addView(name, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT));
            bind(item, icon, name);
            cell.setOnClickListener(v -> onClick(item));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
            // The column is i % colCount and the row is i / colCount. With colCount 4, size 100
            // and gap 10, item 5 sits in column 1, row 1: left = 10 + 1*110 = 120, and top = 10 +
            // 1*110 = 120.
            lp.leftMargin = layer.horizontalSpace + (i % layer.colCount) * (size + layer.horizontalSpace);
            lp.topMargin = layer.verticalSpace + (i / layer.colCount) * (size + layer.verticalSpace);
            page.addView(cell, lp);
        }
        // The page view itself is returned as the key object, which isViewFromObject and
        // destroyItem rely on.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
