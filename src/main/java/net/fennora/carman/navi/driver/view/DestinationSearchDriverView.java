/*
 * Lets a driver type a destination, shows live place suggestions for the typed text, and reports
 * taps back to a host through OnActionListener. Text changes flow through a debounced RxJava
 * chain: input is checked on the main thread, a suggestion request runs on an io thread, and the
 * reply is drawn into the RecyclerView on the main thread. The host calls onAddToMap to set the
 * hint and order mode, and onRemove to stop the text watch. The order mode (hasNoOrder) and the
 * listener are shared with the row binders, which decide what each row shows and which callback a
 * tap fires.
 */
package net.fennora.carman.navi.driver.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fennora.carman.ActivityStackManager;
import net.fennora.carman.common.base.BaseActivity;
import net.fennora.carman.common.base.MediaProjectService;
import net.fennora.carman.common.inter.CoverInputView;
import net.fennora.carman.common.recycler.RecyclerViewHolder;
import net.fennora.carman.common.recycler.ViewBinder;
import net.fennora.carman.common.recycler.ViewRecyclerAdapter;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.common.view.BaseCoverLayout;
import net.fennora.carman.common.view.OnSingleClickListener;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.bean.DriverData;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.navi.driver.model.SearchResult;
import net.fennora.carman.navi.layer.model.EditTextObservable;
import net.fennora.carman.navi.location.LocationProviderProxy;
import net.fennora.carman.navi.model.LocationInfo;
import net.fennora.carman.navi.utils.SearchResultUtil;
import net.fennora.carman.theme.OnThemeChangedListener;
import net.fennora.carman.theme.Theme;
import net.fennora.carman.theme.ThemeManager;
import net.fennora.carman.utils.KeyboardStatus;
import net.fennora.carman.utils.PermissionCheck;
import net.fennora.carman.utils.SpUtil;

/**
 * Registers itself with ThemeManager while it is being built, so theme colours and drawables are
 * reapplied whenever the map theme changes.
 */
public class DestinationSearchDriverView extends RelativeLayout implements OnThemeChangedListener {

    /**
     * May be null; every click path checks it, and a click without a listener does nothing.
     */
    private OnActionListener listener;
    private ViewRecyclerAdapter adapter = new ViewRecyclerAdapter();
    /**
     * Subscription of the text watch. Null means no watch is running: addEditTextWatcher only
     * subscribes when it is null, and onRemove disposes it and sets it back to null.
     */
    private Disposable disposable;
    /**
     * True only when onAddToMap received order id -1; row binders read it to decide whether POI
     * rows show the navigation button.
     */
    private boolean hasNoOrder;
    private View topContainer;
    private ImageView backButton;
    private EditText searchEdit;
    private ImageView deleteButton;
    private ProgressBar progressBar;
    private TextView enterButton;
    private RecyclerView resultView;
    public static final int defaultValue = 0;
    /**
     * Start point of a drag on the result list; a zero in either coordinate means no start point
     * is recorded yet.
     */
    private float touchStartX, touchStartY;
    /**
     * Shared by the enter button and the Enter key. A blank or whitespace-only keyword only shows
     * a toast; otherwise it wraps the trimmed text in a type 0 SearchAddress and hands it to the
     * listener.
     */
    private OnSingleClickListener enterClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            String keyword = searchEdit.getText().toString().trim();
            if (TextUtils.isEmpty(keyword)) {
                CToast.show(R.string.please_input_search_content);
                return;
            }
            if (listener != null) {
                // The keyboard is hidden only when there is a listener to receive the keyword.
                KeyboardStatus.hideKeyboard(getContext());
                SearchAddress item = new SearchAddress();
                item.setName(keyword);
                item.setType(0);
                listener.onKeywordItemClick(item);
            }
        }
    };

    public DestinationSearchDriverView(Context context) {
        super(context);
        // Each constructor ends in initView, so views, listeners and the text watch exist once
        // construction returns.
        initView(context);
    }

    public DestinationSearchDriverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DestinationSearchDriverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Builds an Inputtips request for the text and city code, biased to the current location when
     * one is known. The callback always emits exactly one SearchResult and then completes. Only
     * code 1000 with a non-empty list fills addresses; otherwise the result keeps just the keyword
     * and code, which showResult passes on for the toast.
     */
    private void queryTips(String text, String cityCode, ObservableEmitter emitter) throws Throwable {
        InputtipsQuery query = new InputtipsQuery(text, cityCode);
        LocationInfo currentLocation = LocationProviderProxy.get().getCurrentLocation();
        if (currentLocation != null) {
            query.setLocation(new LatLonPoint(currentLocation.latitude, currentLocation.longitude));
        }
        Inputtips tips = new Inputtips(getContext(), query);
        tips.setInputtipsListener((list, code) -> {
            SearchResult result = new SearchResult();
            result.setKeyWord(text);
            result.setCode(code);
            if (code == 1000) {
                if (list != null && !list.isEmpty()) {
                    SearchResultUtil.printTips(list);
                    result.addAll(SearchResultUtil.convertTipList(list));
                    emitter.onNext(result);
                    emitter.onComplete();
                } else {
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            } else {
                emitter.onNext(result);
                emitter.onComplete();
            }
        });
        // Both timeouts are 5 * 1000 = 5000 ms and are set on the shared ServiceSettings instance
        // before the request starts.
        ServiceSettings.getInstance().setConnectionTimeOut(5 * 1000);
        ServiceSettings.getInstance().setSoTimeOut(5 * 1000);
        tips.requestInputtipsAsyn();
        // This runs on an io thread, so the progress change is posted to the UI thread.
        post(this::showSearching);
    }

    /**
     * bindListeners also starts the text watch, so suggestions are live as soon as the view is
     * built.
     */
    private void initView(Context context) {
        inflate(context, R.layout.driver_destination_search_view, this);
        topContainer = findViewById(R.id.ll_top_container);
        backButton = findViewById(R.id.iv_back);
        searchEdit = findViewById(R.id.et_search);
        deleteButton = findViewById(R.id.iv_delete);
        progressBar = findViewById(R.id.pb_searching);
        enterButton = findViewById(R.id.tv_enter);
        resultView = findViewById(R.id.search_result_view);
        bindListeners();
        resultView.setLayoutManager(new LinearLayoutManager(getContext()));
        resultView.setAdapter(adapter);
        ThemeManager.get().addMapThemeChangeListener(this);
    }

    /**
     * Turns any failure into an empty SearchResult with no keyword, code or addresses set.
     */
    private SearchResult onSearchError(Throwable throwable) throws Throwable {
        return new SearchResult();
    }

    /**
     * Picks the hint from the order id: 0 home, 1 company, 7 favourite, anything else the generic
     * destination hint. For example, id -1 gets the generic hint and sets hasNoOrder to true.
     */
    public void onAddToMap(DriverData data) {
        int orderId = data.getOrderId();
        hasNoOrder = orderId == -1;
        switch (orderId) {
            case 0:
                searchEdit.setHint(R.string.top_please_input_home);
                break;
            case 1:
                searchEdit.setHint(R.string.top_please_input_company);
                break;
            case 7:
                searchEdit.setHint(R.string.top_please_input_fav);
                break;
            default:
                searchEdit.setHint(R.string.please_input_destination);
                break;
        }
        focusSearchInput();
    }

    /**
     * Stops the text watch. Typing after this brings no suggestions until addEditTextWatcher is
     * called again.
     */
    public void onRemove() {
        KeyboardStatus.hideKeyboard(getContext());
        if (disposable != null) {
            if (!disposable.isDisposed()) {
                disposable.dispose();
            }
            disposable = null;
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        setBackgroundColor(theme.color(R.color.C_Main_BG));
        topContainer.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_map_inputbox));
        searchEdit.setTextColor(theme.color(R.color.C_InputBox_Txt));
        searchEdit.setHintTextColor(theme.color(R.color.C_InputBox_Tips));
        enterButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_map_search_enter));
    }

    public void setActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    /**
     * Always clears the list first. A null result only clears it, which checkInput uses for blank
     * text. Each address becomes one row that carries the keyword so the row can highlight it.
     */
    private void showResult(SearchResult result) {
        adapter.removeAll();
        if (result != null) {
            List<SearchAddress> addresses = result.getAddresses();
            BaseSearchModel.toastSearchResult(getContext(), result.getCode(), result.getKeyWord());
            for (SearchAddress address : addresses) {
                adapter.addView(new SearchAddressBinder(result.getKeyWord(), address));
            }
        }
    }

    /**
     * While a request is running, the progress bar takes the delete button's place; onSearchResult
     * swaps them back.
     */
    private void showSearching() {
        progressBar.setVisibility(VISIBLE);
        deleteButton.setVisibility(GONE);
    }

    /**
     * Focuses the field only when fine location is granted. The keyboard opens after a 100 ms
     * delay, once the focus request has been handled.
     */
    private void focusSearchInput() {
        if (PermissionCheck.checkPermissionGrant(locationPermissions)) {
            searchEdit.requestFocus();
            postDelayed(DestinationSearchDriverView.this::showKeyboard, 100);
        }
    }

    private void showKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(searchEdit, 0);
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void onSingleClick(View v) {
                if (listener != null) {
                    listener.onBackClick();
                }
            }
        });
        deleteButton.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void onSingleClick(View v) {
                // Clearing the text goes through the text watch, which hides the buttons and
                // empties the list after the debounce. The context must be a BaseActivity, or this
                // cast throws.
                searchEdit.setText(R.string.nullstring);
                BaseCoverLayout coverRoot = ((BaseActivity) getContext()).getCoverRoot();
                if (coverRoot != null && coverRoot.getTopView() instanceof CoverInputView) {
                    ((CoverInputView) coverRoot.getTopView()).clearInputContent();
                }
            }
        });
        enterButton.setOnClickListener(enterClickListener);
        resultView.setOnTouchListener((v, event) -> onResultTouch(v, event));
        searchEdit.setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
        searchEdit.setOnTouchListener((v, event) -> onSearchTouch(v, event));
        addEditTextWatcher();
    }

    /**
     * Always returns false, so the list still scrolls and rows still get clicks. The start point
     * is taken from the first MOVE, not from DOWN, and is reset on UP.
     */
    private boolean onResultTouch(View v, MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                touchStartX = touchStartY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchStartX == 0 || touchStartY == 0) {
                    touchStartX = ev.getX();
                    touchStartY = ev.getY();
                } else {
                    float endX = ev.getX();
                    float endY = ev.getY();
                    float diffX = endX - touchStartX;
                    float diffY = endY - touchStartY;
                    // Squared distance, so 100 stands for 10 px. Starting at (50,50), a move to
                    // (56,58) gives 36+64 = 100, which does not hide the keyboard; a move to
                    // (57,58) gives 49+64 = 113, which does.
                    float s = diffX * diffX + diffY * diffY;
                    // hide the keyboard once the list is dragged more than 10px
                    if (s > 100 && !MediaProjectService.getInstance().isProjectionConnected()) {
                        KeyboardStatus.hideKeyboard(getContext());
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Handles Enter only when the key is released and consumes that event; every other key event
     * passes through to the field.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            enterClickListener.onSingleClick(searchEdit);
            ret = true;
        }
        return ret;
    }

    /**
     * With fine location not granted, consuming DOWN stops the field from taking focus. In that
     * case a permission request starts only when there is a top activity to show it.
     */
    private boolean onSearchTouch(View v, MotionEvent event) {
        boolean result = false;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!PermissionCheck.checkPermissionGrant(locationPermissions)) {
                    if (ActivityStackManager.getInstance().getTopActivity() != null) {
                        if (!PermissionCheck.checkPermissionGrant(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            PermissionCheck.startCheckPermission(PermissionCheck.TYPE_LOCATION);
                        }
                    }
                    result = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                break;
            default:
                break;
        }
        return result;
    }

    private final String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * The delete button appears for any character, spaces included, but the enter button and a
     * search need non-whitespace text. For example, "  " shows delete, hides enter, clears the
     * list and is filtered out. Text that passes is searched untrimmed.
     */
    private boolean checkInput(CharSequence s) throws Throwable {
        int length = s.length();
        int trimLength = s.toString().trim().length();
        deleteButton.setVisibility(length > 0 ? VISIBLE : GONE);
        if (trimLength > 0) {
            enterButton.setVisibility(VISIBLE);
        } else {
            enterButton.setVisibility(GONE);
            showResult(null);
        }
        return trimLength > 0;
    }

    /**
     * Runs on the main thread, because searchTips switches back to it before the reply arrives.
     */
    private void onSearchResult(SearchResult result) throws Throwable {
        progressBar.setVisibility(GONE);
        deleteButton.setVisibility(VISIBLE);
        showResult(result);
    }

    private ObservableSource<SearchResult> searchTips(String cityCode, String text) throws Throwable {
        // Order matters here. Debounce and filter run on the main thread because checkInput
        // touches views, and only then does work move to io. switchMap drops an older request when
        // a newer keyword arrives, so a slow reply for stale text never reaches the list. The city
        // code is read once, when the chain is subscribed.
        // A failed request gives an empty result, so the text watch goes on.
        return Observable.<SearchResult>create(emitter -> queryTips(text, cityCode, emitter))
                .onErrorReturn(this::onSearchError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Calling it again while a watch is running does nothing. An error that reaches the outer
     * onErrorReturn emits one empty result and then ends the watch.
     */
    @SuppressLint("CheckResult")
    public void addEditTextWatcher() {
        if (disposable == null) {
            String cityCode = SpUtil.getCityCode(getContext());
            disposable = EditTextObservable
                    .onTextChange(searchEdit)
                    .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .filter(s -> checkInput(s))
                    .observeOn(Schedulers.io())
                    .map(CharSequence::toString)
                    .switchMap(text -> searchTips(cityCode, text))
                    .onErrorReturn(throwable -> onSearchError(throwable))
                    .subscribe(result -> onSearchResult(result));
        }
    }

    /**
     * Row taps come in two kinds: type 0 and 1 rows, and the nearby button, report
     * onKeywordItemClick, while type 2 rows report onPoiItemClick. onItemNavigationClick comes
     * from the navigation button on a row.
     */
    public interface OnActionListener {
        void onBackClick();
        void onKeywordItemClick(SearchAddress item);
        void onItemNavigationClick(SearchAddress item);
        void onPoiItemClick(SearchAddress address);
    }

    /**
     * Inner class, so it reads the view's current listener and hasNoOrder at bind or click time
     * rather than copying them.
     */
    class SearchAddressBinder extends ViewBinder<SearchAddress> {
        String keyword;

        SearchAddressBinder(String keyword, SearchAddress data) {
            super(data);
            this.keyword = keyword;
        }

        @Override
        public int getLayoutId() {
            return R.layout.driver_common_destination_item_view;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindView(RecyclerViewHolder holder, SearchAddress data) {
            View leftAction = holder.getView(R.id.ll_left_action);
            ImageView typeView = (ImageView) holder.getView(R.id.iv_type);
            TextView nameView = (TextView) holder.getView(R.id.tv_address);
            TextView districtView = (TextView) holder.getView(R.id.tv_district);
            TextView navigationView = (TextView) holder.getView(R.id.tv_navigation);
            ImageView nearbySearchView = (ImageView) holder.getView(R.id.iv_nearby_search);
            Theme theme = ThemeManager.get().getMapTheme();
            navigationView.setVisibility(GONE);
            nearbySearchView.setVisibility(GONE);
            switch (data.getType()) {
                case 0:
                case 1:
                    typeView.setImageDrawable(theme.drawable(DestinationSearchDriverView.this.getContext(), R.drawable.general_icon_search_item_type_tip));
                    if (hasNoOrder) {
                        navigationView.setVisibility(GONE);
                        nearbySearchView.setVisibility(GONE);
                    }
                    break;
                case 2:
                    typeView.setImageDrawable(theme.drawable(DestinationSearchDriverView.this.getContext(), R.drawable.general_icon_search_item_type_poi));
                    if (hasNoOrder) {
                        navigationView.setVisibility(VISIBLE);
                        Drawable drawable = theme.drawable(DestinationSearchDriverView.this.getContext(), R.drawable.general_icon_search_item_go);
                        navigationView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
                        nearbySearchView.setVisibility(GONE);
                    }
                    break;
            }

            // Every case-sensitive occurrence of the keyword in the name is wrapped in a font tag
            // and rendered through Html.fromHtml. A null or empty name shows as empty text.
            if (TextUtils.isEmpty(keyword)) {
                nameView.setText(data.getName());
            } else {
                // highlight the keyword inside the name
                String name = data.getName();
                nameView.setText(Html.fromHtml(name != null && name.length() != 0
                        ? name.replace(keyword, "<font color='" + DestinationSearchDriverView.this.getResources().getColor(R.color.theme_color) + "'>" + keyword + "</font>")
                        : ""));
            }
            String district = data.getDistrict();
            // An empty or null district hides its line instead of leaving a blank gap.
            districtView.setVisibility(TextUtils.isEmpty(district) ? GONE : VISIBLE);
            districtView.setText(district);

            // A tap on a row whose type is not 0, 1 or 2 fires no callback.
            leftAction.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    if (listener != null) {
                        switch (data.getType()) {
                            case 0:
                            case 1:
                                listener.onKeywordItemClick(data);
                                break;
                            case 2:
                                listener.onPoiItemClick(data);
                                break;
                        }
                    }
                }
            });

            navigationView.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    if (listener != null) {
                        listener.onItemNavigationClick(data);
                    }
                }
            });

            // Reuses the keyword callback, passing this row's address instead of a new keyword
            // item.
            nearbySearchView.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void onSingleClick(View v) {
                    if (listener != null) {
                        listener.onKeywordItemClick(data);
                    }
                }
            });
        }
    }
}
