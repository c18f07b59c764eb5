package net.fennora.carman.common.factory;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.fennora.carman.utils.L;

/**
 * Gives the text views an inflater makes the app's font (sans-serif, keeping their style). An
 * inflater takes one factory only: one that already has one (an AppCompat activity's) keeps it,
 * and its views keep the font that factory gives.
 */
public class FontFactory implements LayoutInflater.Factory2 {
    private static final String TAG = "FontFactory";
    private final LayoutInflater inflater;

    private FontFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public static void setFactory(Context ctx, LayoutInflater inflater) {
        if (inflater.getFactory() != null || inflater.getFactory2() != null) {
            L.d(TAG, "inflater of " + ctx + " keeps its factory");
            return;
        }
        inflater.setFactory2(new FontFactory(inflater));
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"TextView".equals(name)) return null;
        try {
            View view = inflater.createView(name, "android.widget.", attrs);
            TextView text = (TextView) view;
            Typeface old = text.getTypeface();
            text.setTypeface(Typeface.create(Typeface.SANS_SERIF, old == null ? Typeface.NORMAL : old.getStyle()));
            return view;
        } catch (ClassNotFoundException | InflateException e) {
            L.e(TAG, e);
            return null;
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }
}
