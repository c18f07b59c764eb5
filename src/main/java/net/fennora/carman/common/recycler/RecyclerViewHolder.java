/*
 * Caches a row's child views by id, so each binding after the first skips the view tree search;
 * ViewRecyclerAdapter creates one holder per inflated row.
 */
package net.fennora.carman.common.recycler;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A row of a ViewRecyclerAdapter; finds its views by id once.
 */
public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<>();

    public RecyclerViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public View getView(int id) {
        View view = views.get(id);
        // An id that is not found is stored as null, so the tree search runs again for it on every
        // call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
