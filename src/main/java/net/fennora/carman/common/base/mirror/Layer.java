package net.fennora.carman.common.base.mirror;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.carman.theme.Theme;

/**
 * A page pushed on the phone's or the car's layer stack (LayerManagerImpl). Order: onCreateView,
 * onCreate, onThemeChanged, onResume; onPause when another layer covers it or it goes; onDestroy
 * when it leaves the stack.
 */
public interface Layer {
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args);

    void onCreate(View root);

    void onThemeChanged(Theme theme);

    void onResume();

    void onPause();

    void onDestroy();

    /** True when the layer handled back itself (it then stays). */
    default boolean onBackPressed() {
        return false;
    }
}
