package net.fennora.carman.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * An activity's cover root: views laid over the whole page, the last added on top.
 */
public class BaseCoverLayout extends FrameLayout {
    public BaseCoverLayout(Context context) {
        super(context);
    }

    public BaseCoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The topmost cover view, or null. */
    public View getTopView() {
        int count = getChildCount();
        return count == 0 ? null : getChildAt(count - 1);
    }
}
