/*
 * Lays out a paged grid of app items for a mirror-screen layer and keeps a page indicator in step
 * with the pager. onCreate binds the pager and the indicator, reads the icon dimensions and picks
 * a minimum page offset from the orientation and the mirror ratio. initPage then works out the
 * column and row counts and the gaps between items from the mirror size, and convertPageList
 * slices a flat list into pages of rowCount × colCount items, recording pageCount. initPage must
 * run before convertPageList: until then both counts are 0, the page size is 0, and the integer
 * division throws ArithmeticException.
 */
package net.fennora.carman.thirdapp.ui.mirror;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.fennora.carman.common.base.mirror.BaseLayer;
import net.fennora.carman.common.base.mirror.SplitScreenStatusBarManager;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.thirdapp.R;
import net.fennora.carman.thirdapp.ui.view.ThirdAppViewPager;
import net.fennora.carman.utils.L;
import net.fennora.carman.utils.OrientationManager;
import net.fennora.carman.view.PagerIndicatorView;

/**
 * Acts only on page selection from the pager's change callbacks; the scroll callbacks are left
 * empty.
 */
public abstract class MirrorManagerAppBaseLayer extends BaseLayer implements ThirdAppViewPager.OnPageChangeListener {

    protected ThirdAppViewPager viewPager;
    protected PagerIndicatorView vIndicator;
    /**
     * Set by the last convertPageList call and 0 before any call.
     */
    protected int pageCount;
    protected int mAppIconRadius;
    protected int mAppIconSize;

    /**
     * Set by initPage. colCount is kept within 2..6 and rowCount is at least 2; the two spaces are
     * the pixel gaps spread around the items.
     */
    protected int colCount;
    protected int rowCount;
    protected int horizontalSpace;
    protected int verticalSpace;

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Relies on onCreate having run, since vIndicator is only assigned there.
        vIndicator.onThemeChanged(theme);
    }

    @Override
    public void onCreate(View root) {
        super.onCreate(root);
        viewPager = root.findViewById(R.id.view_pager2);
        vIndicator = root.findViewById(R.id.indicator_view);
        mAppIconRadius = getResources().getDimensionPixelSize(R.dimen.r_2);
        mAppIconSize = getResources().getDimensionPixelSize(R.dimen.mirror_app_manager_item_icon_size);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(this);
        final OrientationManager orientationManager = OrientationManager.get();
        // Landscape mirrors with a ratio at or above 8/3, and portrait ones at or below
        // 0.82191783, get the smallest offset of 0.15. Other landscape mirrors get 0.35 and other
        // portrait mirrors get 0.4.
        if (orientationManager.isLand(getContext())) {
            if (orientationManager.getMirrorRatio() >= 8 / 3F ) {
                viewPager.setMinPageOffset(0.15F);
            } else {
                viewPager.setMinPageOffset(0.35F);
            }
        } else {
            if (orientationManager.getMirrorRatio() <= 0.82191783F) {
                viewPager.setMinPageOffset(0.15F);
            } else {
                viewPager.setMinPageOffset(0.4F);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The guard covers a layout that has no indicator view, in which case findViewById
        // returned null.
        if (vIndicator != null) vIndicator.onPageSelected(position);
        L.d(TAG(), "select position = " + position);

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Example: 10 items with rowCount 2 and colCount 4 give sum 8 and pageCount 10 / 8 = 1, plus
     * one for the remainder of 2. Page 0 then holds items 0–7 and page 1 holds items 8–9. Only the
     * last page can be short, and an empty list yields no pages.
     */
    protected <T> List<List<T>> convertPageList(List<T> list) {
        final List<List<T>> pagerList = new ArrayList<>();
        int size = list.size();
        pageCount = size / (rowCount * colCount);
        if (size % (rowCount * colCount) != 0) {
            pageCount = pageCount + 1;
        }
        pagerList.clear();
        int j = 0;
        int sum = rowCount * colCount;
        for (int i = 0; i < pageCount ; i++) {
            List<T> selectList = new ArrayList<>();
            // j runs across all pages and keeps counting past size on the last page, which simply
            // leaves the remaining slots unfilled.
            for (int k = 0; k < sum; k++) {
                if (j < size) {
                    selectList.add(list.get(j));
                }
                j++;
            }
            pagerList.add(selectList);
        }
        return pagerList;
    }

    protected void initPage() {
        initPage(-1,-1);
    }

    /**
     * Counts assume square cells of itemSize. The usable area is the mirror size minus a fixed top
     * height, the indicator height and bottom margin, the layer status bar and the pager's own
     * padding.
     */
    protected void initPage(int mirrorWidth,int mirrorHeight) {
        int height = getResources().getDimensionPixelSize(R.dimen.L_t);
        int indicatorHeight = getResources().getDimensionPixelSize(R.dimen.manager_app_indicator_height);
        int indicatorMargin = getResources().getDimensionPixelSize(R.dimen.manager_app_indicator_margin_bottom);
        final int topBarHeightRes = SplitScreenStatusBarManager.get().getLayerStatusBarHeightResId();
        // A resource id of 0 or less means this layer has no status bar, so nothing is subtracted.
        final int statusBarHeight = topBarHeightRes > 0 ? getResources().getDimensionPixelSize(topBarHeightRes) : 0;

        // the passed width decides whether both mirror dimensions are taken from OrientationManager
        mirrorHeight = mirrorWidth==-1?OrientationManager.get().getMirrorHeight():mirrorHeight;
        mirrorWidth = mirrorWidth==-1?OrientationManager.get().getMirrorWidth():mirrorWidth;

        int itemHeight = mirrorHeight - height - indicatorHeight - indicatorMargin - statusBarHeight;
        int itemWidth = mirrorWidth;
        final int pLeft = viewPager.getPaddingLeft();
        final int pRight = viewPager.getPaddingRight();
        final int pTop = viewPager.getPaddingTop();
        final int pBottom = viewPager.getPaddingBottom();
        int validWidth = itemWidth - pLeft - pRight;
        int validHeight = itemHeight - pTop - pBottom;
        int itemSize = getResources().getDimensionPixelSize(R.dimen.mirror_app_manager_item_size);
        L.d("MirrorManagerAppBaseLayer", String.format("onGlobalLayout() validWidth:%s validHeight:%s itemSize:%s",
                validWidth, validHeight, itemSize));
        colCount = validWidth / itemSize;
        int remainWidth = validWidth - itemSize * colCount;
        // Example: validWidth 1000 and itemSize 200 give 5 columns with 0 px left over. 0 spread
        // over 4 gaps is at most 20, so one column is dropped, leaving 4, and the result is then
        // clamped into 2..6.
        if (colCount > 1 && remainWidth / (colCount - 1) <= 20) {
            colCount = colCount - 1;
        }
        if (colCount <= 1) {
            // 至少是2列
            colCount = 2;
        }

        if(colCount > 6){
            colCount = 6;
        }

        // Leftover width is split over colCount + 1 gaps, one at each edge and one between each
        // pair of items: (1000 − 800) / 5 = 40 px.
        horizontalSpace = (int) ((validWidth - colCount * itemSize) / (colCount + 1.0f));
        rowCount = validHeight / itemSize;
        int remainHeight = validHeight - itemSize * rowCount;
        // Rows follow the same rule with a 10 px threshold. validHeight 450 gives 2 rows with 50
        // px spare, and 50 / 1 > 10, so 2 rows stay and verticalSpace = (450 − 400) / 3, truncated
        // to 16.
        if (rowCount > 1 && remainHeight / (rowCount - 1) <= 10) {
            rowCount = rowCount - 1;
        }
        if (rowCount <= 1) {
            // 至少是2行
            rowCount = 2;
        }
        verticalSpace = (int) ((validHeight - rowCount * itemSize) / (rowCount + 1.0f));
    }
}
