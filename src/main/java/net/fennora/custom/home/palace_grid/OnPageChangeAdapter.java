package net.fennora.custom.home.palace_grid;

import androidx.viewpager.widget.ViewPager;

/**
 * A page listener of the grid whose methods do nothing; override those needed.
 */
public class OnPageChangeAdapter implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
