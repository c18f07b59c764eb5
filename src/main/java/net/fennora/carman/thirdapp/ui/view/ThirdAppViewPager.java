package net.fennora.carman.thirdapp.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager of app pages. A drag of at least the minimum page offset (a fraction of the width) flips
 * the page; a shorter one springs back.
 */
public class ThirdAppViewPager extends ViewPager {
    private float minPageOffset;
    private float downX;

    public ThirdAppViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinPageOffset(float fraction) {
        minPageOffset = fraction;
    }

    /** The drag is measured from here, also when a tile takes the finger-down. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) downX = ev.getX();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && getWidth() > 0 && ev.getX() != downX) {
            float moved = (downX - ev.getX()) / getWidth();
            int target = getCurrentItem() + (Math.abs(moved) < minPageOffset ? 0 : moved > 0 ? 1 : -1);
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            setCurrentItem(target, true);
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
