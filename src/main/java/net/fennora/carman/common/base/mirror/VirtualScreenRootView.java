package net.fennora.carman.common.base.mirror;

import android.content.Context;
import android.widget.FrameLayout;

import net.fennora.carman.common.R;
import net.fennora.carman.theme.OnThemeChangedListener;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;

/**
 * The car screen's root: the car layer stack and, over it, the toasts. Its layer stack is the
 * car's in LayerManager while it lives.
 */
public class VirtualScreenRootView extends FrameLayout implements OnThemeChangedListener {
    private final LayerManagerImpl layerManager;
    private final ToastContainer toastContainer;

    public VirtualScreenRootView(Context context) {
        super(context);
        FrameLayout layerContainer = new FrameLayout(context);
        addView(layerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        toastContainer = new ToastContainer(context);
        addView(toastContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layerManager = new LayerManagerImpl(layerContainer);
        LayerManager.get().setCarImpl(layerManager);
        ThemeManager.get().addThemeChangeListener(this);
        onThemeChanged(ThemeManager.get().getPhoneTheme());
    }

    public ToastContainer getToastContainer() {
        return toastContainer;
    }

    /** Closes every car layer. */
    public void clearStack() {
        layerManager.popAll();
    }

    void onDestroy() {
        ThemeManager.get().removeThemeChangeListener(this);
        layerManager.release();
        if (LayerManager.get().getCarImpl() == layerManager) LayerManager.get().setCarImpl(null);
        toastContainer.hide();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.car_screen_bg));
    }
}
