package net.fennora.custom.home.palace_grid;

/**
 * One tile of the grid: a key unique in the grid, its title and icon (0: the tile's own), the tile
 * class that shows it (a {@link PalaceGridItemView} with a (Context, PalaceGrid) constructor) and
 * an optional payload.
 */
public class PalaceGrid {
    private final String key;
    private final String title;
    private final int iconResId;
    private final Class<?> itemClass;
    private Object object;

    public PalaceGrid(String key, String title, int iconResId, Class<?> itemClass) {
        this.key = key;
        this.title = title;
        this.iconResId = iconResId;
        this.itemClass = itemClass;
    }

    public PalaceGrid(String key, String title, Class<?> itemClass) {
        this(key, title, 0, itemClass);
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public int getIconResId() {
        return iconResId;
    }

    public Class<?> getItemClass() {
        return itemClass;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return key;
    }
}
