/*
 * Search screen for picking a driving destination, with a text box, a shortcut bar, and a
 * ViewAnimator that switches between a saved-history list and a live suggestion list. Text changes
 * pass through an RxJava chain that debounces them, updates the box's buttons, asks the AMap
 * input-tips service on an io thread, and draws the returned addresses on the main thread. Taps on
 * the bar, a list row, the enter button or the keyboard enter key all go to one OnActionListener
 * set by the host, which also supplies history through onLoadHistory. The host calls onRemove to
 * end the text subscription, and addEditTextWatcher can start a new one afterwards.
 */
package net.fennora.carman.navi.driver.view;

import android.Manifest;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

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
import net.fennora.carman.common.dialog.StandardDialog;
import net.fennora.carman.common.dialog.VirtualDialogFactory;
import net.fennora.carman.common.inter.CoverInputView;
import net.fennora.carman.common.recycler.RecyclerViewHolder;
import net.fennora.carman.common.recycler.ViewBinder;
import net.fennora.carman.common.recycler.ViewRecyclerAdapter;
import net.fennora.carman.common.utils.CToast;
import net.fennora.carman.common.view.BaseCoverLayout;
import net.fennora.carman.common.view.LoadingView;
import net.fennora.carman.common.view.OnSingleClickListener;
import net.fennora.carman.navi.R;
import net.fennora.carman.navi.database.model.SearchAddress;
import net.fennora.carman.navi.driver.model.BaseSearchModel;
import net.fennora.carman.navi.driver.model.SearchResult;
import net.fennora.carman.navi.driver.view.child.NeutralDestinationBar;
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

public class NeutralDestinationDriverView extends FrameLayout implements OnThemeChangedListener {
    /**
     * Zero is the marker for "no drag start recorded" in downX and downY, so a drag that really
     * starts at coordinate 0 on either axis is treated as not started yet.
     */
    public static final int DEFAULT_FLAG = 0;
    
    private View topContainer;
    private ImageView backButton;
    private EditText searchEdit;
    private View rightContainer;
    private ImageView deleteButton;
    private ProgressBar searchProgress;
    private TextView enterButton;
    private NeutralDestinationBar destinationBar;
    private ViewAnimator viewAnimator;
    private RecyclerView historyView;
    private RecyclerView searchResultView;
    private LoadingView loadingView;
    
    /**
     * Both adapters are created once with the view and are cleared and refilled in place, so the
     * RecyclerViews never get a new adapter.
     */
    private ViewRecyclerAdapter historyAdapter = new ViewRecyclerAdapter();
    private ViewRecyclerAdapter searchResultAdapter = new ViewRecyclerAdapter();
    
    /**
     * Start point of the current drag over the result list, set by the first ACTION_MOVE and reset
     * to DEFAULT_FLAG on ACTION_UP.
     */
    private float downX, downY;
    private OnActionListener actionListener;
    /**
     * Holds the text-change subscription; while it is non-null, addEditTextWatcher will not
     * subscribe a second time.
     */
    private Disposable tipsDisposable;

    public NeutralDestinationDriverView(Context context) {
        this(context, null);
    }

    public NeutralDestinationDriverView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters: findViews must fill the fields before bindListeners uses them, and
     * bindListeners already subscribes to the text box. searchClickListener is a field
     * initializer, so it exists before this body runs.
     */
    public NeutralDestinationDriverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.driver_neutral_destination_view, this);
        findViews();
        bindListeners();
        setupRecyclers();
    }

    private void findViews() {
        topContainer    = findViewById(R.id.ll_top_container);
        backButton      = findViewById(R.id.iv_back);
        searchEdit      = findViewById(R.id.et_search);
        rightContainer  = findViewById(R.id.fl_right);
        deleteButton    = findViewById(R.id.iv_delete);
        searchProgress  = findViewById(R.id.pb_searching);
        enterButton     = findViewById(R.id.tv_enter);
        destinationBar  = findViewById(R.id.bar);
        viewAnimator = findViewById(R.id.view_animator);
        historyView = findViewById(R.id.history_view);
        searchResultView = findViewById(R.id.search_result_view);
        loadingView = findViewById(R.id.loading_view);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onBackClick();
                }
            }
        });
        deleteButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Clearing the text fires the text watcher, which hides the delete button and
                // switches back to the history list once the debounce ends.
                searchEdit.setText(R.string.nullstring);
                // The cast assumes the view sits inside a BaseActivity, and any other Context
                // throws here. Only a cover whose top view is a CoverInputView has its own input
                // cleared as well.
                BaseCoverLayout baseCoverLayout = ((BaseActivity) getContext()).getCoverRoot();
                if (baseCoverLayout != null && baseCoverLayout.getTopView() instanceof CoverInputView) {
                    ((CoverInputView) baseCoverLayout.getTopView()).clearInputContent();
                }
            }
        });
        enterButton.setOnClickListener(searchClickListener);
        // Every bar shortcut passes autoBack as false, so the host never gets a request to close
        // this screen automatically from the bar.
        destinationBar.setActionListener(new NeutralDestinationBar.OnActionListener() {
            @Override
            public void onHomeClick() {
                if (actionListener != null) {
                    actionListener.onHomeClick(false);
                }
            }

            @Override
            public void onHomeLongClick() {
                if (actionListener != null) {
                    actionListener.onHomeLongClick(false);
                }
            }

            @Override
            public void onCompanyClick() {
                if (actionListener != null) {
                    actionListener.onCompanyClick(false);
                }
            }

            @Override
            public void onCompanyLongClick() {
                if (actionListener != null) {
                    actionListener.onCompanyLongClick(false);
                }
            }

            @Override
            public void onFavoriteClick() {
                if (actionListener != null) {
                    actionListener.onFavoriteClick(false);
                }
            }

            @Override
            public void onNearbyClick() {
                if (actionListener != null) {
                    actionListener.onNearbyClick(false);
                }
            }
        });
        // Hide the keyboard once the result list is dragged far enough
        searchResultView.setOnTouchListener((View view, MotionEvent event) -> {
            // The listener always returns false, so the RecyclerView still scrolls and handles
            // clicks as usual; it only watches the gesture.
            switch (event.getAction()){
                case MotionEvent.ACTION_UP: {
                    downX = DEFAULT_FLAG;
                    downY = DEFAULT_FLAG;
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The first move stores the start point and later moves measure from it. The
                    // value compared is the squared distance, so 100 means more than 10 pixels.
                    // For example, a move of 6 by 8 gives 36 + 64 = 100, which does not hide the
                    // keyboard, while 6 by 9 gives 117, which does.
                    if (downX != DEFAULT_FLAG && downY != DEFAULT_FLAG) {
                        float moveX = event.getX();
                        float moveY = event.getY();

                        float distanceX = moveX - downX;
                        float distanceY = moveY - downY;
                        float distance = distanceX * distanceX + distanceY * distanceY;
                        if (distance > 100) {
                            KeyboardStatus.hideKeyboard(getContext());
                        }
                    } else {
                        downX = event.getX();
                        downY = event.getY();
                    }
                    break;
                }
            }
            return false;
        });
        searchEdit.setOnKeyListener((View view, int keyCode, KeyEvent event) -> {
            // Only the key-up of ENTER starts a search, so one press gives one search. Returning
            // true stops the key from reaching the EditText, so no newline is inserted.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
                searchClickListener.onSingleClick(searchEdit);
                return true;
            }
            return false;
        });

        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        String[] permissions = new String[]{permission};

        // The watcher is started from the constructor, so text typed before the host attaches
        // still produces suggestions.
        addEditTextWatcher();
        // Touches on the box go through the permission check first; a true result swallows the
        // touch, so the box does not take focus without location permission.
        searchEdit.setOnTouchListener((View v, MotionEvent event) -> checkLocationPermission(permissions, v, event));
    }

    private void setupRecyclers() {
        // The empty-history message is set up front and only shown when onLoadHistory later
        // switches the LoadingView to LOADING_NULL; until then the spinner is shown.
        loadingView.setLoadingNullHintMessage(R.string.history_null);
        loadingView.show(LoadingView.Type.LOADING);

        historyView.setLayoutManager(new LinearLayoutManager(getContext()));
        historyView.setAdapter(historyAdapter);

        searchResultView.setLayoutManager(new LinearLayoutManager(getContext()));
        searchResultView.setAdapter(searchResultAdapter);
    }

    /**
     * Acts only on ACTION_DOWN. When the permission array is not granted, it starts the location
     * permission flow, but only if some activity is on the stack and the single permission is also
     * missing, and it returns true to consume the touch. In every other case it returns false and
     * the EditText handles the touch normally.
     */
    private static boolean checkLocationPermission(String[] permissions, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            String permission = Manifest.permission.ACCESS_FINE_LOCATION;
            if (!PermissionCheck.checkPermissionGrant(permissions)) {
                if (ActivityStackManager.getInstance().getTopActivity() != null
                        && !PermissionCheck.checkPermissionGrant(permission)) {
                    PermissionCheck.startCheckPermission(PermissionCheck.TYPE_LOCATION);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs as the filter of the text chain on the main thread, so it can touch views directly. Raw
     * length drives the delete button, so whitespace can still be cleared. Trimmed length drives
     * the enter button and the animator page, where child 0 is history and child 1 is results. For
     * example, "  " has raw length 2 and trimmed length 0: delete is shown, enter is hidden,
     * history is shown, and false drops the text before any request.
     */
    private boolean updateSearchState(@NonNull CharSequence s) throws Throwable {
        int textLength = s.length();
        int queryLength = s.toString().trim().length();

        if (textLength > 0) {
            rightContainer.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            rightContainer.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        if (queryLength > 0) {
            enterButton.setVisibility(View.VISIBLE);
            viewAnimator.setDisplayedChild(1);
        } else {
            enterButton.setVisibility(View.GONE);
            viewAnimator.setDisplayedChild(0);
        }
        return queryLength > 0;
    }

    /**
     * Each call makes a cold Observable: subscribing runs requestTips on an io thread, and the
     * result arrives on the main thread for showSearchResult.
     */
    private ObservableSource<SearchResult> queryTips(String currentCityCode, String query) throws Throwable {
        // A failed request gives an empty result, so the text watch goes on.
        return Observable.<SearchResult>create(emitter -> requestTips(query, currentCityCode, emitter))
                .onErrorReturn(NeutralDestinationDriverView::emptyResultOnError)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The city code limits the query to one city, and the current location is added only when the
     * location provider has one. The listener drives the emitter, so this method returns before
     * the service answers.
     */
    private void requestTips(String query, String currentCityCode, ObservableEmitter<SearchResult> emitter) throws Throwable {
        InputtipsQuery inputtipsQuery = new InputtipsQuery(query, currentCityCode);
        LocationInfo current = LocationProviderProxy.get().getCurrentLocation();
        if (current != null) {
            LatLonPoint location = new LatLonPoint(current.latitude, current.longitude);
            inputtipsQuery.setLocation(location);
        }
        Inputtips inputTips = new Inputtips(getContext(), inputtipsQuery);
        inputTips.setInputtipsListener((List<Tip> tipList, int resultCode) ->
                emitTipResult(query, emitter, tipList, resultCode));
        // These timeouts are set on the shared ServiceSettings singleton, so 5000 ms applies to
        // every later AMap service request in the process, not only this one.
        ServiceSettings.getInstance().setConnectionTimeOut(5000);
        ServiceSettings.getInstance().setSoTimeOut(5000);
        inputTips.requestInputtipsAsyn();
        // This runs on the io thread, so the progress spinner is shown by posting to the view's UI
        // thread.
        post(() -> showSearching());
    }

    /**
     * In each of the three branches, the emitter gets exactly one SearchResult carrying the query
     * and the service code and then completes, so switchMap always receives a value. Addresses are
     * added only when the code is 1000 and the list is non-empty; any other code yields an empty
     * list, which showSearchResult reports by toast.
     */
    private static void emitTipResult(String query, ObservableEmitter<SearchResult> emitter,
                                      List<Tip> tipList, int resultCode) {
        SearchResult searchResult = new SearchResult();
        searchResult.setKeyWord(query);
        searchResult.setCode(resultCode);
        if (resultCode == 1000) {
            if (tipList != null && !tipList.isEmpty()) {
                // printTips is called before convertTipList, which builds the SearchAddress list
                // that is appended to the result.
                SearchResultUtil.printTips(tipList);
                List<SearchAddress> addresses = SearchResultUtil.convertTipList(tipList);
                searchResult.addAll(addresses);
                emitter.onNext(searchResult);
                emitter.onComplete();
            } else {
                emitter.onNext(searchResult);
                emitter.onComplete();
            }
        } else {
            emitter.onNext(searchResult);
            emitter.onComplete();
        }
    }

    /**
     * Replaces a failed request with a SearchResult whose keyword and code are never set, so
     * showSearchResult still runs and resets the spinner and the delete button.
     */
    private static SearchResult emptyResultOnError(Throwable throwable) throws Throwable {
        return new SearchResult();
    }

    private void showSearching() {
        rightContainer.setVisibility(View.VISIBLE);
        searchProgress.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Always swaps the spinner back to the delete button and clears the previous rows before
     * adding new ones, so an empty result leaves an empty list. The toast is chosen by
     * BaseSearchModel from the code and keyword.
     */
    private void showSearchResult(@Nullable SearchResult searchResult) throws Throwable {
        rightContainer.setVisibility(View.VISIBLE);
        searchProgress.setVisibility(View.GONE);
        deleteButton.setVisibility(View.VISIBLE);
        searchResultAdapter.removeAll();
        if (searchResult != null) {
            int code = searchResult.getCode();
            String keyword = searchResult.getKeyWord();
            BaseSearchModel.toastSearchResult(getContext(), code, keyword);
            List<SearchAddress> addresses = searchResult.getAddresses();
            for (SearchAddress sa : addresses) {
                // Each row binder keeps the keyword of the result it came from, not the current
                // text, so highlighting matches the query that produced the row.
                searchResultAdapter.addView(new SearchAddressBinder(searchResult.getKeyWord(), sa));
            }
        }
    }

    // Wraps every occurrence of the keyword in the name with the focus text color
    private String getPoiName(String name, String keyword) {
        // String.replace is literal, not a regular expression, and matches are case-sensitive. For
        // example, name "West Park Park" with keyword "Park" wraps both copies in a font tag with
        // the focus color taken from the phone theme, and a null or empty name gives "".
        return name != null && name.length() != 0
                ? name.replace(keyword,
                "<font color='" + ThemeManager.get().getPhoneTheme().color(R.color.C_Text_Focus) + "'>" + keyword
                        + "</font>") : "";
    }

    /**
     * Reads the city code once, when subscribing, so a city change later takes effect only after
     * onRemove and a new subscription.
     */
    public void addEditTextWatcher() {
        if (tipsDisposable == null) {
            String currentCityCode = SpUtil.getCityCode(getContext());
            // A 300 ms debounce on the main thread turns a burst of keystrokes into one query. The
            // filter updates the buttons and drops blank text. switchMap drops the previous
            // request's subscription when newer text arrives, so a slow old answer cannot replace
            // the newer result.
            tipsDisposable = EditTextObservable.onTextChange(searchEdit)
                    .debounce(300, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                    .filter(sequence -> updateSearchState(sequence))
                    .observeOn(Schedulers.io())
                    .map(CharSequence::toString)
                    .switchMap(query -> queryTips(currentCityCode, query))
                    .onErrorReturn(throwable -> emptyResultOnError(throwable))
                    .subscribe(searchResult -> showSearchResult(searchResult));
        }
    }

    /**
     * Always clears the list first. A null or empty list hides the RecyclerView and shows the
     * empty-history hint; otherwise the hint is hidden and one HistoryBinder row is added per
     * address, in the given order.
     */
    public void onLoadHistory(List<SearchAddress> addressList) {
        historyAdapter.removeAll();
        if (addressList == null || addressList.isEmpty()) {
            historyView.setVisibility(View.GONE);
            loadingView.show(LoadingView.Type.LOADING_NULL);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            historyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            for (SearchAddress sa : addressList) {
                historyAdapter.addView(new HistoryBinder(sa));
            }
        }
    }

    /**
     * Hides the keyboard, disposes the chain and sets the field to null; the null is what lets a
     * later addEditTextWatcher call subscribe again.
     */
    public void onRemove() {
        KeyboardStatus.hideKeyboard(getContext());
        if (tipsDisposable != null) {
            if (!tipsDisposable.isDisposed()) {
                tipsDisposable.dispose();
            }
            tipsDisposable = null;
        }
    }

    @Override
    public void onThemeChanged(@NonNull Theme theme) {
        setBackgroundColor(theme.color(R.color.C_Main_BG));
        backButton.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
        topContainer.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_map_inputbox));
        searchEdit.setTextColor(theme.color(R.color.C_InputBox_Txt));
        searchEdit.setHintTextColor(theme.color(R.color.C_InputBox_Tips));
        enterButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_map_search_enter));

        destinationBar.onThemeChanged(theme);
        loadingView.onThemeChanged(theme);
    }

    @Override
    public void onPxcConnectChanged() {

    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Sends the trimmed text as a SearchAddress of type 0, the same type the row click routes to
     * onKeywordItemClick. Blank text only shows a toast. With no listener set, nothing happens and
     * the keyboard stays up.
     */
    private OnSingleClickListener searchClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            String content = searchEdit.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                CToast.show(R.string.please_input_search_content);
                return;
            }
            if (actionListener != null) {
                KeyboardStatus.hideKeyboard(getContext());
                SearchAddress sa = new SearchAddress();
                sa.setName(content);
                sa.setType(0);
                actionListener.onKeywordItemClick(sa);
            }
        }
    };

    /**
     * Row for one suggestion. The keyword passed in is used only to highlight the name.
     */
    class SearchAddressBinder extends ViewBinder<SearchAddress> {
        String keyword;

        SearchAddressBinder(String keyword, SearchAddress address) {
            super(address);
            this.keyword = keyword;
        }

        @Override
        public int getLayoutId() {
            return R.layout.driver_common_destination_item_view;
        }

        @Override
        public void onBindView(RecyclerViewHolder viewHolder, SearchAddress searchAddress) {
            ImageView typeIcon = (ImageView) viewHolder.getView(R.id.iv_type);
            TextView nameText = (TextView) viewHolder.getView(R.id.tv_address);
            TextView districtText = (TextView) viewHolder.getView(R.id.tv_district);
            TextView navigationText = (TextView) viewHolder.getView(R.id.tv_navigation);
            ImageView nearbySearchIcon = (ImageView) viewHolder.getView(R.id.iv_nearby_search);
            Theme theme = ThemeManager.get().getMapTheme();

            // Rows are recycled, so the background, colors and both optional widgets are reset on
            // every bind before the type decides what to show.
            viewHolder.itemView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_card_list_item));
            nameText.setTextColor(theme.color(R.color.C_Text_Main));
            districtText.setTextColor(theme.color(R.color.C_Text_Scend));
            navigationText.setTextColor(theme.color(R.color.C_Text_Scend));
            navigationText.setVisibility(View.GONE);
            nearbySearchIcon.setVisibility(View.GONE);

            // Types 0 and 1 get the tip icon and no extra buttons. Type 2 gets the POI icon and a
            // navigation button with the go drawable above its text. Other types leave the icon as
            // it was.
            switch (searchAddress.getType()) {
                case 0:
                case 1:
                    typeIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.general_icon_search_item_type_tip));
                    navigationText.setVisibility(View.GONE);
                    nearbySearchIcon.setVisibility(View.GONE);
                    break;
                case 2:
                    typeIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.general_icon_search_item_type_poi));
                    navigationText.setCompoundDrawablesWithIntrinsicBounds(null,
                            theme.drawable(getContext(), R.drawable.general_icon_search_item_go), null, null);
                    navigationText.setVisibility(View.VISIBLE);
                    nearbySearchIcon.setVisibility(View.GONE);
                    break;
            }


            // With no keyword, the name is shown as plain text; otherwise the highlighted string
            // is parsed as HTML so the font tags take effect.
            if (TextUtils.isEmpty(keyword)) {
                nameText.setText(searchAddress.getName());
            } else {
                String name = searchAddress.getName();
                nameText.setText(Html.fromHtml(getPoiName(name, keyword)));
            }

            String district = searchAddress.getDistrict();
            // An empty district hides its line, so the name row does not leave a blank gap.
            districtText.setVisibility(TextUtils.isEmpty(district) ? GONE : VISIBLE);
            districtText.setText(district);
            viewHolder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) {
                        // The row click uses the same type split as the icon: 0 and 1 go to
                        // keyword search, 2 goes to the POI itself, and other types do nothing.
                        switch (searchAddress.getType()) {
                            case 0:
                            case 1:
                                actionListener.onKeywordItemClick(searchAddress);
                                break;
                            case 2:
                                actionListener.onPoiItemClick(searchAddress);
                                break;
                        }
                    }
                }
            });

            navigationText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) {
                        actionListener.onItemNavigationClick(searchAddress);
                    }
                }
            });

            nearbySearchIcon.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) {
                        actionListener.onKeywordItemClick(searchAddress);
                    }
                }
            });
        }
    }

    /**
     * Row for one saved address, using the same layout as suggestions but with no highlighting.
     * Here types 0 and 1 show the nearby search button, and a long press offers to delete the
     * entry.
     */
    class HistoryBinder extends ViewBinder<SearchAddress> {

        HistoryBinder(SearchAddress address) {
            super(address);
        }

        @Override
        public int getLayoutId() {
            return R.layout.driver_common_destination_item_view;
        }

        @Override
        public void onBindView(@NonNull RecyclerViewHolder viewHolder, @NonNull SearchAddress searchAddress) {
            ImageView typeIcon = (ImageView) viewHolder.getView(R.id.iv_type);
            TextView addressText = (TextView) viewHolder.getView(R.id.tv_address);
            TextView districtText = (TextView) viewHolder.getView(R.id.tv_district);
            TextView navigationText = (TextView) viewHolder.getView(R.id.tv_navigation);
            ImageView nearbySearchIcon = (ImageView) viewHolder.getView(R.id.iv_nearby_search);
            Theme theme = ThemeManager.get().getMapTheme();

            viewHolder.itemView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_card_list_item));
            addressText.setTextColor(theme.color(R.color.C_Text_Main));
            districtText.setTextColor(theme.color(R.color.C_Text_Scend));
            navigationText.setTextColor(theme.color(R.color.C_Text_Scend));
            navigationText.setVisibility(View.GONE);
            nearbySearchIcon.setVisibility(View.GONE);

            switch (searchAddress.getType()) {
                case 0:
                case 1:
                    typeIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.general_icon_search_item_type_tip));
                    navigationText.setVisibility(View.GONE);
                    nearbySearchIcon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    typeIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.general_icon_search_item_type_poi));
                    navigationText.setCompoundDrawablesWithIntrinsicBounds(null,
                            theme.drawable(getContext(), R.drawable.general_icon_search_item_go), null, null);
                    navigationText.setVisibility(View.VISIBLE);
                    nearbySearchIcon.setVisibility(View.GONE);
                    break;
            }
            addressText.setText(searchAddress.getName());


            // The long-press listener is set on every bind, so a recycled row always deletes the
            // address it currently shows.
            viewHolder.itemView.setOnLongClickListener((View view) -> onHistoryLongClick(searchAddress, view));
            String district = searchAddress.getDistrict();
            districtText.setVisibility(TextUtils.isEmpty(district) ? GONE : VISIBLE);
            districtText.setText(district);
            viewHolder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) {
                        switch (searchAddress.getType()) {
                            case 0:
                            case 1:
                                actionListener.onKeywordItemClick(searchAddress);
                                break;
                            case 2:
                                actionListener.onPoiItemClick(searchAddress);
                                break;
                        }
                    }
                }
            });

            navigationText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) {
                        actionListener.onItemNavigationClick(searchAddress);
                    }
                }
            });

            nearbySearchIcon.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (actionListener != null) {
                        actionListener.onKeywordItemClick(searchAddress);
                    }
                }
            });
        }

        /**
         * Returns true even when the factory gives no dialog, so the long press is always consumed
         * and no click follows. The row is not removed here; confirming only passes the address to
         * onHistoryDeleteClick.
         */
        private boolean onHistoryLongClick(SearchAddress address, View v) {
            KeyboardStatus.hideKeyboard(getContext());
            StandardDialog dialog = VirtualDialogFactory.create(StandardDialog.class);
            if (dialog != null) {
                dialog.setTitle(R.string.text_chat_delete_this);
                dialog.setContent(R.string.history_delete_desc);
                dialog.setActionListener(new StandardDialog.OnActionListener() {
                    @Override
                    public void onEnterClick() {
                        if (actionListener != null) {
                            actionListener.onHistoryDeleteClick(address);
                        }
                    }
                });
                dialog.show();
            }
            return true;
        }
    }

    /**
     * Callbacks the host implements. This view only forwards user actions to them and never
     * changes its own lists in response.
     */
    public interface OnActionListener {
        
        void onBackClick();

        void onVoiceClick();

        void onHomeClick(boolean autoBack);

        void onHomeLongClick(boolean autoBack);

        void onCompanyClick(boolean autoBack);

        void onCompanyLongClick(boolean autoBack);

        void onFavoriteClick(boolean autoBack);

        void onNearbyClick(boolean autoBack);

        void onPoiItemClick(SearchAddress address);

        void onKeywordItemClick(SearchAddress result);

        void onItemNavigationClick(SearchAddress address);

        void onHistoryDeleteClick(SearchAddress address);
    }
}
