/*
 * Drives a RecyclerView from an ordered list of ViewBinder rows. The layout id doubles as the view
 * type, so onCreateViewHolder inflates it directly and holders are reused only among rows with the
 * same layout. Rows are added one at a time or all cleared at once.
 */
package net.fennora.carman.common.recycler;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows, each a ViewBinder; the row's layout id is its view type.
 */
public class ViewRecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private final List<ViewBinder<?>> binders = new ArrayList<>();

    public void addView(ViewBinder<?> binder) {
        binders.add(binder);
        // The new row is always last, e.g. position 3 after adding a fourth row.
        notifyItemInserted(binders.size() - 1);
    }

    public void removeAll() {
        // The size is read before clear(), which empties the list the removed range is counted
        // from.
        int count = binders.size();
        binders.clear();
        notifyItemRangeRemoved(0, count);
    }

    @Override
    public int getItemViewType(int position) {
        return binders.get(position).getLayoutId();
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        binders.get(position).bind(holder);
    }

    @Override
    public int getItemCount() {
        return binders.size();
    }
}
