package net.fennora.carman.common.base.mirror;

import android.content.Context;
import android.widget.FrameLayout;

import net.fennora.carman.common.R;
import net.fennora.carman.mirror.MirrorPalaceGridView;
import net.fennora.carman.speech.engine.EngineManager;
import net.fennora.carman.theme.OnThemeChangedListener;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;

/**
 * The car screen's root: the car home grid, over it the car layer stack and, over both, the
 * toasts. Its layer stack is the car's in LayerManager while it lives.
 */
public class VirtualScreenRootView extends FrameLayout implements OnThemeChangedListener {
    private final LayerManagerImpl layerManager;
    private final ToastContainer toastContainer;
    private final MirrorPalaceGridView homeGrid;

    public VirtualScreenRootView(Context context) {
        super(context);
        FrameLayout layerContainer = new FrameLayout(context);
        addView(layerContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        toastContainer = new ToastContainer(context);
        addView(toastContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        layerManager = new LayerManagerImpl(layerContainer);
        LayerManager.get().setCarImpl(layerManager);
        // made after the car layer stack is in place: the grid opens its tiles' layers there
        homeGrid = new MirrorPalaceGridView(context);
        addView(homeGrid, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        homeGrid.onResume();
        homeGrid.onDisplay();
        EngineManager.getInstance().addController(homeGrid);
        ThemeManager.get().addThemeChangeListener(this);
        onThemeChanged(ThemeManager.get().getPhoneTheme());
    }

    public ToastContainer getToastContainer() {
        return toastContainer;
    }

    /** The car's home key. */
    public void pressHome() {
        homeGrid.pressHome();
    }

    /** Closes every car layer. */
    public void clearStack() {
        layerManager.popAll();
    }

    void onDestroy() {
        EngineManager.getInstance().removeController(homeGrid);
        homeGrid.onHidden();
        homeGrid.onPause();
        homeGrid.onDestroy();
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
