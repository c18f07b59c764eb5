/*
 * Shows the holder's pages in a pager: the adapter's page count comes from the holder, and every
 * re-paging rebuilds all pages from the holder's current slices. Each page sizes its tiles to the
 * holder's item size and places them in the holder's column count, spreading the spare width and
 * height evenly. A new size from the pager is handed to the holder after the current layout pass,
 * which re-pages and so rebuilds the pages.
 */
package net.fennora.custom.home.palace_grid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import net.fennora.carman.thirdapp.ui.view.ThirdAppViewPager;

/**
 * The pager of the grid: one page per page of its {@link PalaceGridHolder}, each laying its tiles
 * out in columns and rows with the spare room spread evenly between them.
 */
public class PalaceGridLayout extends ThirdAppViewPager {
    private final PalaceGridHolder holder;

    public PalaceGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The holder is made before the adapter, whose getCount reads it; it reports 0 pages until
        // its first refresh.
        holder = new PalaceGridHolder(this);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return holder.getPageCount();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each page takes its tile views from the holder's current slice for this
                // position.
                Page page = new Page(getContext(), holder.getPageItems(position));
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // Telling the pager no page keeps its position makes every notifyDataSetChanged
                // drop and rebuild all pages. This way each page picks up the new split of tiles
                // after a re-paging.
                return POSITION_NONE;
            }
        });
    }

    public PalaceGridHolder getHolder() {
        return holder;
    }

    /**
     * Called from the holder's refresh after the page count changes.
     */
    void onPagesChanged() {
        PagerAdapter adapter = getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // re-paged after this layout pass: the new pages need one of their own
        if (w > 0 && h > 0) post(() -> holder.onSizeChanged(w, h));
    }

    /** One page: its tiles in rows, each of the holder's item size. */
    private class Page extends ViewGroup {
        Page(Context context, List<PalaceGridItemView> items) {
            super(context);
            for (PalaceGridItemView item : items) {
                // A view can have only one parent, and the same tile views are reused across
                // rebuilds. So each is detached from its old page before being added here.
                if (item.getParent() instanceof ViewGroup) ((ViewGroup) item.getParent()).removeView(item);
                addView(item);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            for (int i = 0; i < getChildCount(); i++) {
                // Every tile is measured at exactly the holder's item size, whatever it asks for.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(holder.getItemWidth(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(holder.getItemHeight(), MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int cols = holder.getColCount();
            int rows = holder.getRowCount();
            int w = holder.getItemWidth();
            int h = holder.getItemHeight();
            // The spare width is split into cols+1 equal gaps, one before each column and one
            // after the last. With 1080 px and 4 columns of 200: (1080-800)/5 = 56. Columns start
            // at 56, 312, 568 and 824, leaving 56 on the right. When the tiles overflow, the gap
            // is clamped to 0.
            int colSpace = Math.max(0, (r - l - cols * w) / (cols + 1));
            int rowSpace = Math.max(0, (b - t - rows * h) / (rows + 1));
            for (int i = 0; i < getChildCount(); i++) {
                // Fills row by row: with 4 columns, child 5 goes to column 1 of row 1.
                int x = colSpace + (i % cols) * (w + colSpace);
                int y = rowSpace + (i / cols) * (h + rowSpace);
                getChildAt(i).layout(x, y, x + w, y + h);
            }
        }
    }
}
