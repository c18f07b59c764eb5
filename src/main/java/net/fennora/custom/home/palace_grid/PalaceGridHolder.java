/*
 * Keeps the grid's tiles in display order, each mapped to the tile view made for it, and works out
 * how many columns, rows and pages they fill. Adding tiles, an in-range removal, setting the item
 * size, releasing and a size change from the layout each run refresh. Refresh re-pages, has the
 * layout rebuild its pages and tells the layout-changed listener. The layout reads the counts,
 * sizes and each page's views through the package-private getters. Tile views reach the layer and
 * click listeners through the holder that createItem sets on them.
 */
package net.fennora.custom.home.palace_grid;

import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.fennora.carman.utils.L;

/**
 * The grid's model and paging: the tiles in display order, split into pages of as many columns
 * and rows of tiles as the layout's size holds with the minimum spaces between them. Every change
 * re-pages the grid and tells the layout-changed listener. Main thread.
 */
public class PalaceGridHolder {
    private static final String TAG = "PalaceGridHolder";

    /** Told whenever the tiles are paged anew. */
    public interface OnLayoutChangedListener {
        void onLayoutChanged(int pageCount, int currentItem);
    }

    /**
     * The pager that owns this holder; refresh asks it to rebuild its pages.
     */
    private final PalaceGridLayout layout;
    private final List<PalaceGrid> grids = new ArrayList<>();
    /**
     * Keyed by identity, not by equals, so two tile objects each get their own view even if their
     * keys match.
     */
    private final Map<PalaceGrid, PalaceGridItemView> items = new IdentityHashMap<>();
    /**
     * Start at 1 so refresh never divides by a zero item size before setItemSize is called.
     */
    private int itemWidth = 1, itemHeight = 1, minColSpace, minRowSpace;
    private int width, height;
    private int colCount = 1, rowCount = 1, pageCount;
    private OnLayoutChangedListener layoutChangedListener;
    private OnPageChangeAdapter pageChangeListener;
    private OnLayerActionListener layerActionListener;
    private OnPalaceGridClickListener clickListener;

    /**
     * The screen's size gives the first paging until the layout reports its own size through
     * onSizeChanged. The constructor does not call refresh, so pageCount stays 0 until the first
     * change.
     */
    PalaceGridHolder(PalaceGridLayout layout) {
        this.layout = layout;
        DisplayMetrics metrics = layout.getContext().getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }

    public void addPalaceGridList(List<PalaceGrid> list) {
        addPalaceGridList(grids.size(), list);
    }

    public void addPalaceGridList(int index, List<PalaceGrid> list) {
        // The index is clamped into 0..size, so -5 inserts at the front and 99 appends.
        int at = Math.max(0, Math.min(index, grids.size()));
        // Each view is built before any tile is inserted; a tile class without a usable
        // constructor throws from createItem.
        for (PalaceGrid grid : list) items.put(grid, createItem(grid));
        grids.addAll(at, list);
        refresh();
    }

    public void addPalaceGrid(PalaceGrid grid) {
        addPalaceGridList(grids.size(), Collections.singletonList(grid));
    }

    public void addPalaceGrid(int index, PalaceGrid grid) {
        addPalaceGridList(index, Collections.singletonList(grid));
    }

    /** An index out of range changes nothing. */
    public void removePalaceGrid(int index) {
        if (index < 0 || index >= grids.size()) return;
        // Drops the tile and its view together, so the map holds only tiles still in the list.
        items.remove(grids.remove(index));
        refresh();
    }

    public void removePalaceGrid(String key) {
        // An unknown key gives -1, which the range check turns into no change.
        removePalaceGrid(findPositionWithPalaceGrid(key));
    }

    /** The index of the tile with this key, or -1. */
    public int findPositionWithPalaceGrid(String key) {
        for (int i = 0; i < grids.size(); i++) {
            if (grids.get(i).getKey().equals(key)) return i;
        }
        return -1;
    }

    /** The index of the first tile whose key the pattern finds, or -1. */
    public int findPositionWithPalaceGrid(Pattern pattern) {
        for (int i = 0; i < grids.size(); i++) {
            if (pattern.matcher(grids.get(i).getKey()).find()) return i;
        }
        return -1;
    }

    /** The tiles in display order (read only). */
    public List<PalaceGrid> getPalaceGridList() {
        return Collections.unmodifiableList(grids);
    }

    public int getCurrentItem() {
        return layout.getCurrentItem();
    }

    public void setCurrentItem(int page) {
        // Pages outside 0..pageCount-1 are ignored, so with no tiles (0 pages) nothing moves; the
        // jump is not animated.
        if (page >= 0 && page < pageCount) layout.setCurrentItem(page, false);
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setItemSize(int itemWidth, int itemHeight, int minColSpace, int minRowSpace) {
        // Width and height are clamped to at least 1, so refresh always divides by a positive item
        // size when the spaces are not negative.
        this.itemWidth = Math.max(1, itemWidth);
        this.itemHeight = Math.max(1, itemHeight);
        this.minColSpace = minColSpace;
        this.minRowSpace = minRowSpace;
        refresh();
    }

    public void setHorizontalMinPageOffset(float fraction) {
        layout.setMinPageOffset(fraction);
    }

    public void setOnLayoutChangedListener(OnLayoutChangedListener listener) {
        layoutChangedListener = listener;
    }

    public void setOnPageChangeListener(OnPageChangeAdapter listener) {
        // The old listener is unregistered from the pager first, so at most one set through here
        // is attached; null only removes.
        if (pageChangeListener != null) layout.removeOnPageChangeListener(pageChangeListener);
        pageChangeListener = listener;
        if (listener != null) layout.addOnPageChangeListener(listener);
    }

    public void setOnLayerActionListener(OnLayerActionListener listener) {
        layerActionListener = listener;
    }

    OnLayerActionListener getOnLayerActionListener() {
        return layerActionListener;
    }

    public void setOnPalaceGridClickListener(OnPalaceGridClickListener listener) {
        clickListener = listener;
    }

    OnPalaceGridClickListener getOnPalaceGridClickListener() {
        return clickListener;
    }

    /** Hands the message to every tile (each reads it, none keeps it). */
    public void sendMessage2AllItem(Message msg) {
        // Loops over a copy of the list, so a tile that adds or removes tiles while handling the
        // message does not break the loop.
        for (PalaceGrid grid : new ArrayList<>(grids)) items.get(grid).handleMessage(msg);
    }

    /** Hands the message to the tile with this key, if there is one. */
    public void sendMessage2Item(String key, Message msg) {
        int position = findPositionWithPalaceGrid(key);
        if (position >= 0) items.get(grids.get(position)).handleMessage(msg);
    }

    /** Drops every tile and listener. */
    public void release() {
        grids.clear();
        items.clear();
        // Goes through the setter so the page listener is also unregistered from the pager.
        setOnPageChangeListener(null);
        layoutChangedListener = null;
        layerActionListener = null;
        clickListener = null;
        // With no tiles this gives 0 pages and the layout drops its pages; the layout-changed
        // listener is already cleared, so it is not told.
        refresh();
    }

    // ---- for the layout ----

    int getColCount() {
        return colCount;
    }

    int getRowCount() {
        return rowCount;
    }

    int getItemWidth() {
        return itemWidth;
    }

    int getItemHeight() {
        return itemHeight;
    }

    /** The tiles of this page. */
    List<PalaceGridItemView> getPageItems(int page) {
        List<PalaceGridItemView> list = new ArrayList<>();
        int perPage = colCount * rowCount;
        // Takes the slice [page*perPage, (page+1)*perPage) cut at the list's end. With 8 per page
        // and 17 tiles, page 2 holds only index 16, and a page past the end gives an empty list.
        for (int i = page * perPage; i < Math.min(grids.size(), (page + 1) * perPage); i++) list.add(items.get(grids.get(i)));
        return list;
    }

    void onSizeChanged(int w, int h) {
        // Replaces the display-metrics size with the pager's own measured size.
        width = w;
        height = h;
        refresh();
    }

    private PalaceGridItemView createItem(PalaceGrid grid) {
        try {
            // Builds the view through its (Context, PalaceGrid) constructor; a missing constructor
            // or a class that is not a tile view becomes an IllegalArgumentException naming the
            // key.
            PalaceGridItemView item = (PalaceGridItemView) grid.getItemClass()
                    .getConstructor(Context.class, PalaceGrid.class).newInstance(layout.getContext(), grid);
            // Without this the view's click and addLayer find no listeners.
            item.holder = this;
            return item;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("no tile view for " + grid.getKey(), e);
        }
    }

    private void refresh() {
        // Counts how many items fit with a minimum space before each and one after the last. With
        // width 1080, item 200 and space 40: (1080-40)/240 = 4 columns. At least one column is
        // kept even if the item is wider than the screen.
        colCount = Math.max(1, (width - minColSpace) / (itemWidth + minColSpace));
        rowCount = Math.max(1, (height - minRowSpace) / (itemHeight + minRowSpace));
        int perPage = colCount * rowCount;
        // Rounds up. With 4 columns and 2 rows, 8 fit a page, so 17 tiles need (17+7)/8 = 3 pages,
        // and 0 tiles need 0.
        pageCount = (grids.size() + perPage - 1) / perPage;
        layout.onPagesChanged();
        L.d(TAG, "pages " + pageCount + " of " + colCount + "x" + rowCount + ", tiles " + grids.size());
        if (layoutChangedListener != null) layoutChangedListener.onLayoutChanged(pageCount, getCurrentItem());
    }
}
