package net.fennora.carman.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page dots of a layer's app pager.
 */
public class PagerIndicatorView extends PalaceGridIndicatorView {
    public PagerIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
