package net.fennora.carman.navi.layer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.carman.common.base.mirror.anim.Anim;
import net.fennora.carman.theme.Theme;

/**
 * A page of the car's map stack (MirrorMapDriverManager), with a fragment-like life: onAttach,
 * onCreateView, onViewCreate, onResume / onPause, onDestroy. The manager fills the fields; the
 * arguments are set after onAttach.
 */
public abstract class MirrorBaseDriver {
    protected View view;
    protected ViewGroup container;
    protected Bundle arguments;
    /** Integer.MAX_VALUE: nobody waits for this page's result (add, replace, replaceAll). */
    protected int requestCode = Integer.MAX_VALUE;
    protected int resultCode;
    protected Bundle resultData;

    public void onAttach() {
    }

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    public void onViewCreate(View view) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** Null: no animation. */
    public Anim getEnterAnim() {
        return null;
    }

    public Anim getExitAnim() {
        return null;
    }

    public String TAG() {
        return getClass().getSimpleName();
    }

    /** A page started for a result ended; true when this page resumes itself. */
    public boolean onLayerResult(int requestCode, int resultCode, Bundle data) {
        return false;
    }

    public void onThemeChanged(Theme theme) {
    }

    /** The result handed to whoever started this page for a result, when it goes. */
    public void setResult(int resultCode, Bundle data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public View getView() {
        return view;
    }
}
