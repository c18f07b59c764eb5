package net.fennora.carman.common.base.mirror;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.carman.theme.Theme;

/**
 * Base of the layers. Subclasses keep a public no-argument constructor (the home grid creates them
 * by reflection) and name their layout; the context is the host's (phone activity or car display).
 */
public abstract class BaseLayer implements Layer {
    private Context context;
    private Bundle arguments;
    private View root;

    /** The layout inflated as this layer's root. */
    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        context = container.getContext();
        arguments = args;
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onCreate(View root) {
        this.root = root;
    }

    @Override
    public void onThemeChanged(Theme theme) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    public Context getContext() {
        return context;
    }

    public Resources getResources() {
        return context.getResources();
    }

    public Bundle getArguments() {
        return arguments;
    }

    public View getRoot() {
        return root;
    }

    public String TAG() {
        return getClass().getSimpleName();
    }
}
