package net.fennora.carman.utils;

import android.content.Context;
import android.content.res.Resources;

import net.fennora.carman.ec.R;

/**
 * The tile size and the minimum spaces of the home grid on the screen of the given context.
 */
public class PalaceGridSizeUtil {

    /** Sizes in pixels. */
    public static class PalaceItemSize {
        public int palaceItemWidth;
        public int palaceItemHeight;
        public int palaceMinColSpace;
        public int palaceMinRowSpace;
    }

    public static PalaceItemSize getHomePalaceGridSize(Context ctx) {
        Resources res = ctx.getResources();
        PalaceItemSize size = new PalaceItemSize();
        size.palaceItemWidth = res.getDimensionPixelSize(R.dimen.palace_item_width);
        size.palaceItemHeight = res.getDimensionPixelSize(R.dimen.palace_item_height);
        size.palaceMinColSpace = res.getDimensionPixelSize(R.dimen.palace_min_col_space);
        size.palaceMinRowSpace = res.getDimensionPixelSize(R.dimen.palace_min_row_space);
        return size;
    }
}
