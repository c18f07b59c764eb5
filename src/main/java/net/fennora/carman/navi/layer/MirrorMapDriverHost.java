package net.fennora.carman.navi.layer;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import net.fennora.carman.navi.layer.helper.MirrorImHelper;

/**
 * What holds a car map stack: the container of its pages, the talkie events, and the result of the
 * last page when it goes.
 */
public interface MirrorMapDriverHost {
    ViewGroup getContainer(int id);

    Context getContext();

    /** Null when there is no talkie side. */
    MirrorImHelper getImHelper();

    void onLayerResult(int requestCode, int resultCode, Bundle data);

    void onResume();
}
