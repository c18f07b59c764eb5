/*
 * A toast for the virtual map screen: onCreate inflates the toast layout centred at the bottom,
 * 80dp up, and sizes its text and padding. The text view exists only after onCreate, so setText
 * and setTheme must come after it. The style is fixed white text on a drawable background,
 * whatever theme is passed.
 */
package net.fennora.carman.common.base.mirror;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.carman.common.R;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.utils.OrientationManager;

/**
 * 类的功能&描述：支持车载屏Toast
 */

public class VirtualMapStandardToast extends MirrorToast {

    private TextView toastView;

    public VirtualMapStandardToast(ToastContainer container) {
        super(container);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                80, getResources().getDisplayMetrics());
        setContentView(R.layout.mirrot_toast, params);
        toastView = (TextView) findViewById(R.id.tv_toast);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, and setTextSize(float)
        // reads it as sp. Round screens therefore get 20sp and others 14sp.
        if (OrientationManager.isScreenCircle()) {
            toastView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20, dm));
        } else {
            toastView.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 14, dm));
        }
        // Converted from dp and truncated by the cast; at density 2.0 this gives 36px left and
        // right and 20px top and bottom.
        int leftRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                18, getResources().getDisplayMetrics());
        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                10, getResources().getDisplayMetrics());
        toastView.setPadding(leftRightPadding, topPadding, leftRightPadding, topPadding);
    }

    public void setText(int resId) {
        toastView.setText(resId);
    }

    public void setText(String text) {
        toastView.setText(text);
    }

    @Override
    public void setTheme(Theme theme) {
        // The theme argument is ignored, so the toast looks the same under every theme.
        toastView.setTextColor(Color.WHITE);
        toastView.setBackgroundResource(R.drawable.virtual_toast_bg);
    }

    @Override
    public String toString() {
        return super.toString() + "VirtualMapStandardToast{" +
                "vToast=" + toastView +
                '}';
    }
}
