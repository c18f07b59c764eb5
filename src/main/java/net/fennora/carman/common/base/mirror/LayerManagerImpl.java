package net.fennora.carman.common.base.mirror;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.carman.theme.OnThemeChangedListener;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;
import net.fennora.carman.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * The layer stack of one screen (phone or car) in its container view: only the top layer is
 * visible and resumed. A theme switch reaches every layer in the stack, all created. Main thread.
 */
public class LayerManagerImpl implements OnThemeChangedListener {
    private static final String TAG = "LayerManagerImpl";
    private final ViewGroup container;
    private final List<Layer> layers = new ArrayList<>();
    private final List<View> views = new ArrayList<>();

    public LayerManagerImpl(ViewGroup container) {
        this.container = container;
        ThemeManager.get().addThemeChangeListener(this);
    }

    public ViewGroup getContainer() {
        return container;
    }

    /** Pushes the layer over the current top, which pauses and hides. */
    public void add(Layer layer, Bundle args) {
        int top = layers.size() - 1;
        if (top >= 0) {
            layers.get(top).onPause();
            views.get(top).setVisibility(View.GONE);
        }
        push(layer, args);
    }

    /** Takes the top layer away and pushes this one in its place. */
    public void replace(Layer layer, Bundle args) {
        if (!layers.isEmpty()) remove(layers.size() - 1);
        push(layer, args);
    }

    /** Empties the stack, then pushes this layer. */
    public void replaceAll(Layer layer, Bundle args) {
        popAll();
        push(layer, args);
    }

    /** Takes the top layer away and shows the one below; false when the stack is empty. */
    public boolean pop() {
        if (layers.isEmpty()) return false;
        remove(layers.size() - 1);
        int top = layers.size() - 1;
        if (top >= 0) {
            views.get(top).setVisibility(View.VISIBLE);
            layers.get(top).onResume();
        }
        return true;
    }

    /** Asks the top layer to handle back; false when it does not or the stack is empty. */
    public boolean onBackPressed() {
        return !layers.isEmpty() && layers.get(layers.size() - 1).onBackPressed();
    }

    public void popAll() {
        while (!layers.isEmpty()) remove(layers.size() - 1);
    }

    public int getLayerCount() {
        return layers.size();
    }

    /** Empties the stack and stops following the theme (the host goes). */
    public void release() {
        popAll();
        ThemeManager.get().removeThemeChangeListener(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        for (Layer layer : new ArrayList<>(layers)) layer.onThemeChanged(theme);
    }

    private void push(Layer layer, Bundle args) {
        View view = layer.onCreateView(LayoutInflater.from(container.getContext()), container, args);
        // Touches on a layer do not reach the screen below it.
        view.setClickable(true);
        container.addView(view);
        layers.add(layer);
        views.add(view);
        L.d(TAG, "push " + layer.getClass().getSimpleName() + ", count " + layers.size());
        layer.onCreate(view);
        layer.onThemeChanged(ThemeManager.get().getPhoneTheme());
        layer.onResume();
    }

    private void remove(int index) {
        Layer layer = layers.remove(index);
        View view = views.remove(index);
        // Only the top layer is resumed.
        if (index == layers.size()) layer.onPause();
        layer.onDestroy();
        container.removeView(view);
        L.d(TAG, "remove " + layer.getClass().getSimpleName() + ", count " + layers.size());
    }
}
