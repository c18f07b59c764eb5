package net.fennora.carman.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.fennora.custom.home.palace_grid.OnPalaceGridClickListener;

/**
 * A card of the home screen. Its host tells it when it is shown or hidden, resumed or paused, and
 * destroyed. The constructor calls no overridable method: a subclass's fields are not set yet.
 */
public abstract class AbstractHomeCardView extends FrameLayout {

    public AbstractHomeCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract int getCurrentItem();

    public abstract int getPageSize();

    public abstract void resetPosition();

    public abstract void setOnPalaceGridClickListener(OnPalaceGridClickListener listener);

    public abstract void onDisplay();

    public abstract void onHidden();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    public abstract void onPXCConnectStateChange(boolean connected);

    public abstract void onPlayImStart(String text);

    public abstract void onPlayImEnd();

    public abstract void onPlayImPause();
}
