package net.fennora.custom.home.palace_grid;

/**
 * Hears of a tap on a tile, before the tile acts on it.
 */
public interface OnPalaceGridClickListener {
    void onPalaceGridClick(PalaceGrid grid);
}
