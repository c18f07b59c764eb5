package net.fennora.carman.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;

import net.fennora.carman.common.base.MainApplication;

/**
 * A day or a night style table: colours and drawables resolve with the night qualifier
 * (res/values-night …) on or off.
 */
public class Theme {
    public static final Theme DAY = new Theme(false);
    public static final Theme NIGHT = new Theme(true);

    private final boolean night;

    private Theme(boolean night) {
        this.night = night;
    }

    public boolean isNight() {
        return night;
    }

    /** The context seen in this theme's day/night mode. */
    public Context wrap(Context ctx) {
        Configuration config = new Configuration(ctx.getResources().getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        return ctx.createConfigurationContext(config);
    }

    public int color(int colorResId) {
        return wrap(MainApplication.getInstance()).getColor(colorResId);
    }

    public Drawable drawable(Context ctx, int drawableResId) {
        return wrap(ctx).getDrawable(drawableResId);
    }

    @Override
    public String toString() {
        return night ? "Theme{night}" : "Theme{day}";
    }
}
