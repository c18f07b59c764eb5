package net.fennora.custom.home.palace_grid;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The view of one tile: its icon over its title. The holder makes it from the tile class of its
 * {@link PalaceGrid}; a tap goes to the grid's click listener, then to {@link #onItemClick()}.
 */
public abstract class PalaceGridItemView extends LinearLayout implements View.OnClickListener {
    protected final PalaceGrid palaceGrid;
    protected final ImageView iconView;
    protected final TextView titleView;
    PalaceGridHolder holder;

    public PalaceGridItemView(Context context, PalaceGrid palaceGrid) {
        super(context);
        this.palaceGrid = palaceGrid;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (palaceGrid.getIconResId() != 0) iconView.setImageResource(palaceGrid.getIconResId());
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        titleView.setText(palaceGrid.getTitle());
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(this);
    }

    public PalaceGrid getPalaceGrid() {
        return palaceGrid;
    }

    @Override
    public void onClick(View v) {
        OnPalaceGridClickListener listener = holder == null ? null : holder.getOnPalaceGridClickListener();
        if (listener != null) listener.onPalaceGridClick(palaceGrid);
        onItemClick();
    }

    /** The tile's own action on a tap. */
    protected abstract void onItemClick();

    /** A message the grid sends to this tile (main thread). */
    public void handleMessage(Message msg) {
    }

    /** Asks the grid to push this layer on its screen's layer stack. */
    protected void addLayer(Class<?> cls, Bundle bundle) {
        OnLayerActionListener listener = holder == null ? null : holder.getOnLayerActionListener();
        if (listener != null) listener.onAddLayer(cls, bundle);
    }
}
