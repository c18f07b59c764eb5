/*
 * Builds a full-size page from driver_poi_list_view and reports its clicks through
 * OnActionListener: back, a category button, or a place row and its go button. The caller shows
 * the spinner with showLoading, then calls show with the places or an empty hint, and adds
 * category buttons with setCategories when there are categories. onThemeChanged repaints the page,
 * the loading view and the category buttons present at that moment. All clicks pass through click,
 * which waits for a set listener and reads it at click time, so setActionListener may come after
 * the views are built.
 */
package net.fennora.carman.navi.driver.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.fennora.carman.common.recycler.RecyclerViewHolder;
import net.fennora.carman.common.recycler.ViewBinder;
import net.fennora.carman.common.recycler.ViewRecyclerAdapter;
import net.fennora.carman.common.view.LoadingView;
import net.fennora.carman.common.view.OnSingleClickListener;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;

import java.util.List;

/**
 * A page of places over the map (favourites, nearby): back, title, optional category buttons, the
 * list (a row or its "go" button picks the place) or its loading / empty state.
 */
public class PoiListDriverView extends FrameLayout {
    public interface OnActionListener {
        void onBackClick();

        void onItemClick(SearchAddress address);

        void onCategoryClick(String category);
    }

    private final ImageView back;
    private final TextView title;
    private final LinearLayout categories;
    private final LoadingView loading;
    private final ViewRecyclerAdapter adapter = new ViewRecyclerAdapter();
    private OnActionListener listener;

    public PoiListDriverView(Context context) {
        super(context);
        inflate(context, R.layout.driver_poi_list_view, this);
        back = findViewById(R.id.iv_back);
        title = findViewById(R.id.tv_title);
        categories = findViewById(R.id.ll_categories);
        loading = findViewById(R.id.loading_view);
        RecyclerView list = findViewById(R.id.rv_list);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // Makes the page consume taps so they do not reach the views beneath it.
        setClickable(true);
        click(back, () -> listener.onBackClick());
    }

    /**
     * The Runnable reads the listener field on each click, so a listener set later still counts;
     * with none set, the click does nothing.
     */
    private void click(View v, Runnable r) {
        v.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (listener != null) r.run();
            }
        });
    }

    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void setTitle(int resId) {
        title.setText(resId);
    }

    /** One button per category. */
    public void setCategories(String[] names) {
        // Old buttons go first so repeated calls never stack them; an empty array leaves the bar
        // visible but empty.
        categories.removeAllViews();
        for (String name : names) {
            // Each button takes the MapButton style; its theme text colour comes only with the
            // next onThemeChanged.
            TextView b = new TextView(getContext(), null, 0, R.style.MapButton);
            b.setText(name);
            // The loop variable is captured for each button, so each one reports its own category.
            click(b, () -> listener.onCategoryClick(name));
            categories.addView(b);
        }
        categories.setVisibility(VISIBLE);
    }

    public void showLoading() {
        // Old rows go before the spinner shows, so stale places never sit beside it.
        adapter.removeAll();
        loading.setVisibility(VISIBLE);
        loading.show(LoadingView.Type.LOADING);
    }

    /** The places, or the empty hint when there are none. */
    public void show(List<SearchAddress> places, int emptyHint) {
        // Rows are always cleared first; a null or empty list shows the LOADING_NULL state with
        // emptyHint and adds no rows.
        adapter.removeAll();
        if (places == null || places.isEmpty()) {
            loading.setLoadingNullHintMessage(emptyHint);
            loading.show(LoadingView.Type.LOADING_NULL);
            return;
        }
        // With places, the loading view hides and each place gets one PlaceBinder row, in list
        // order.
        loading.setVisibility(GONE);
        for (SearchAddress place : places) adapter.addView(new PlaceBinder(place));
    }

    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.C_Main_BG));
        back.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        title.setTextColor(theme.color(R.color.C_Text_Main));
        loading.onThemeChanged(theme);
        // The cast to TextView holds because setCategories adds only TextViews to this container.
        for (int i = 0; i < categories.getChildCount(); i++) {
            ((TextView) categories.getChildAt(i)).setTextColor(theme.color(R.color.C_Text_Focus));
        }
    }

    /**
     * Binds one place to a destination row; the theme comes from ThemeManager's map theme at bind
     * time, not from the last onThemeChanged.
     */
    private class PlaceBinder extends ViewBinder<SearchAddress> {
        PlaceBinder(SearchAddress data) {
            super(data);
        }

        @Override
        public int getLayoutId() {
            return R.layout.driver_common_destination_item_view;
        }

        @Override
        public void onBindView(RecyclerViewHolder holder, SearchAddress data) {
            Theme theme = ThemeManager.get().getMapTheme();
            ((ImageView) holder.getView(R.id.iv_type)).setImageDrawable(theme.drawable(getContext(), R.drawable.general_icon_search_item_type_poi));
            TextView name = (TextView) holder.getView(R.id.tv_address);
            TextView district = (TextView) holder.getView(R.id.tv_district);
            TextView go = (TextView) holder.getView(R.id.tv_navigation);
            name.setText(data.getName());
            name.setTextColor(theme.color(R.color.C_Text_Main));
            district.setText(data.getDistrict());
            district.setTextColor(theme.color(R.color.C_Text_Scend));
            // A null or empty district hides its line rather than leaving a blank gap.
            district.setVisibility(TextUtils.isEmpty(data.getDistrict()) ? GONE : VISIBLE);
            go.setVisibility(VISIBLE);
            go.setTextColor(theme.color(R.color.C_Text_Scend));
            go.setCompoundDrawablesWithIntrinsicBounds(null, theme.drawable(getContext(), R.drawable.general_icon_search_item_go), null, null);
            // The row and its go button pick the same place; the listeners are set again on each
            // bind, so a reused row reports the place bound last.
            click(holder.itemView, () -> listener.onItemClick(data));
            click(go, () -> listener.onItemClick(data));
        }
    }
}
