package net.fennora.custom.home.palace_grid;

import android.os.Bundle;

/**
 * Opens the layer a tile asks for on the grid's screen.
 */
public interface OnLayerActionListener {
    void onAddLayer(Class<?> cls, Bundle bundle);

    void onReplaceAllLayer(Class<?> cls, Bundle bundle);

    void onReplaceLayer(Class<?> cls, Bundle bundle);
}
