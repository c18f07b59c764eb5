package net.fennora.carman.common.recycler;

/**
 * One row of a ViewRecyclerAdapter: its data, its layout and how the data fills it.
 */
public abstract class ViewBinder<T> {
    final T data;

    public ViewBinder(T data) {
        this.data = data;
    }

    public abstract int getLayoutId();

    public abstract void onBindView(RecyclerViewHolder holder, T data);

    void bind(RecyclerViewHolder holder) {
        onBindView(holder, data);
    }
}
