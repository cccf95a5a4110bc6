/*
 * Runs a product search screen that shows a category tree while the search box is empty and a
 * paged grid of matching products once text is typed. Typing schedules requestProducts after a 600
 * ms pause. It sends the keyword and the current pageTag through sendServiceRequest, and
 * MessageHandler routes each reply by its what code to a handle method. That method updates the
 * shared products list, pageTag, productsEnd and searchInProgress, then redraws. Scrolling near
 * the end of either list asks for more, guarded by searchInProgress for products and
 * paginationLoading for categories. Category loading starts from onServiceConnected, which also
 * asks for the pagination setting that later category requests depend on.
 */
package com.normevo.store787.activities;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.normevo.store787.R;
import com.normevo.store787.adapters.ExpandableMenuAdapter;
import com.normevo.store787.providers.AppDetailsProvider;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.Variant;

/**
 * Listener callbacks, the Handler created in onCreate, MessageHandler and CategoryReceiver all run
 * on the main thread, so the fields below are read and written from one thread. The helpers
 * connectionDetector, appUtility, showMessage and sendRequest used throughout are inherited from
 * HostActivity.
 */
public class SearchProductActivity extends HostActivity
{

    //------------------ UI Component Declaration START ------------------//
    private EditText searchEditText;
    /**
     * Shown for search results and hidden while the category list is shown; the text watcher and
     * showProducts toggle the two so that at most one of them is visible.
     */
    private RecyclerView productRecyclerView;
    /**
     * The full-screen spinner, shown while the first page of a search or the first category load
     * is pending; later pages use footerProgressBar instead.
     */
    private ProgressBar progressBar;
    /**
     * Lives inside homeFooter, so it appears in the last row of the product grid while a next page
     * is being fetched.
     */
    private ProgressBar footerProgressBar;
    /**
     * Also inside homeFooter; it carries either the end-of-list text or the load error text,
     * depending on which path set it last.
     */
    private TextView footerEndText;
    /**
     * homeFooter is the single view reused as the footer row of every ProductAdapter, and
     * loadMoreFooter sits under the category list to show its paging spinner.
     */
    private View homeFooter,loadMoreFooter;
    private ProgressBar loadMoreProgressBar;
    private ImageView backArrowImageView,searchIconImageView,closeIconImageView;
    private ExpandableListView categoryListView;
    /**
     * Built once by bindCategoryList over the categories list; later binds only call
     * notifyDataSetChanged on it.
     */
    private ExpandableMenuAdapter categoryAdapter = null;
    //------------------ UI Component Declaration END ------------------//

    private GridLayoutManager gridLayoutManager;

    /**
     * Accumulates the result pages for the current keyword. It is cleared on every text change and
     * when a reply carries tag "1". ProductAdapter reads this field directly rather than a copy,
     * so changes show up after a notify.
     */
    private ArrayList<Product> products;
    private ProductAdapter productAdapter;
    /**
     * Stays -1 until a wishlist icon is tapped; then it holds that row's adapter position so
     * handleWishlistResult can refresh just that row.
     */
    private int selectedPosition = -1;

    private boolean searchActive = false;
    /**
     * Main-thread handler used only to post searchRunnable with a delay; the text watcher removes
     * any pending post before adding a new one, so only the last keystroke's post survives.
     */
    private Handler handler = null;
    private Runnable searchRunnable = null;

    protected SharedPreferences preferences;
    private DataManager dataManager;
    private Messenger serviceMessenger;
    /**
     * Keeps the offline toast to one per approach to the list end; the scroll listener resets it
     * once the user scrolls back away from the end.
     */
    boolean endErrorShown = false;
    /**
     * paginationEnabled comes from the reply to request 34 and gates category paging. productsEnd
     * comes from the products_end flag of the latest matching search reply. searchInProgress is
     * true from sending request 7 until a matching reply or an offline check, and blocks
     * scroll-triggered duplicates.
     */
    private boolean paginationEnabled = false,productsEnd = false,searchInProgress=false;
    private AppDetailsProvider storeHelper;
    /**
     * Sent with every request 7 and replaced by the TAG of each reply that matches the current
     * keyword; it is reset to "0" on every text change so a new keyword starts from the first
     * page.
     */
    private String pageTag = "0";
    private CategoryReceiver categoryReceiver;
    private RelativeLayout noRecentSearchLayout;
    /**
     * gridMode picks the grid or list row layout in ProductAdapter. paginationLoading is true
     * while a category page request is outstanding and stops the category scroll listener from
     * sending another.
     */
    private boolean gridMode = true,paginationLoading;
    private ArrayList<Category> categories;

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Rebinding the visible rows makes each row re-read dataManager.getWishlistIndex, so wishlist
     * icons match changes made on other screens.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if (productAdapter != null) {
            productAdapter.notifyDataSetChanged();
        }
        appUtility.trackScreen(getString(R.string.search_product_screen));
        // Paired with the unregister in onPause; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so these two calls must stay balanced.
        registerReceiver(categoryReceiver,new IntentFilter("category_broadcast"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(categoryReceiver);
    }

    /**
     * Builds views and listeners only; no search or category request is sent here, because
     * category loading waits for onServiceConnected and searches wait for typed text.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);
        categoryReceiver = new CategoryReceiver();
        preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        products = new ArrayList<>();
        LayoutInflater inflater;


        //------------------ Category ListView Initialize START ------------------//
        categoryListView = (ExpandableListView) findViewById(R.id.search_categories_ExpandableListView);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent and added as a list footer, so its spinner can be toggled by the
        // category paging code.
        loadMoreFooter = inflater.inflate(R.layout.load_more_footer, null);
        categoryListView.addFooterView(loadMoreFooter);
        loadMoreProgressBar = (ProgressBar) loadMoreFooter.findViewById(R.id.load_more_progressBar);

        //------------------ Category ListView Initialize END ------------------//
        dataManager = DataManager.getInstance(this);
        // Replies from the service are delivered to MessageHandler through this messenger, which
        // is handed to sendRequest with every request.
        serviceMessenger = new Messenger(new MessageHandler());
        backArrowImageView = (ImageView) findViewById(R.id.search_product_backarrow_imageview);
        backArrowImageView.setColorFilter(getResources().getColor(R.color.button_search_back));

        storeHelper = AppDetailsProvider.getInstance(this);

        // Wrapped in a Runnable so the text watcher can cancel and repost the same instance;
        // removeCallbacks only matches this exact object.
        searchRunnable = new Runnable()
        {

            @Override
            public void run() {
                requestProducts();
            }
        };

        /*----------------LISTENERS FOR SEARCH BACK ICON----------------*/

        backArrowImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The transition must be overridden right after finish for the custom exit
                // animation to replace the default one.
                finish();
                overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
            }
        });

        searchIconImageView = (ImageView) findViewById(R.id.search_product_searchicon_imageview);
        searchIconImageView.setColorFilter(getResources().getColor(R.color.button_search_back));
        closeIconImageView = (ImageView) findViewById(R.id.search_product_closeicon_imageview);
        closeIconImageView.setColorFilter(getResources().getColor(R.color.button_search_back));


        /*----------------LISTENERS FOR CLOSE ICON----------------*/

        closeIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with an empty string, which switches the
                // screen back to the category list.
                searchEditText.setText("");
                closeIconImageView.setVisibility(View.GONE);
                searchIconImageView.setVisibility(View.VISIBLE);
            }
        });


        searchEditText = (EditText) findViewById(R.id.search_product_search_edittext);
        // Keeps the keyboard closed when the screen opens, so the category list is visible until
        // the user taps the search box.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        noRecentSearchLayout = (RelativeLayout) findViewById(R.id.search_product_no_recent_search_relativelayout);

        handler = new Handler();

        /*----------------LISTENERS FOR SEARCH EDITTEXT----------------*/
        searchEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchEditText.setCursorVisible(true);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {


                // Dropping the adapter makes the next showProducts build a fresh one, and makes
                // the span lookup treat every position as a normal one-column item until then.
                productAdapter =null;
                if (categoryListView.getVisibility() == View.VISIBLE)
                {
                    categoryListView.setVisibility(View.GONE);
                }
                // Taken when the box ends up empty, for example after deleting the last character:
                // count is 0 and the text length is 0.
                if (count <= 0 && s.length() <= 0) {
                    if (progressBar.getVisibility()==View.VISIBLE){
                        progressBar.setVisibility(View.GONE);
                    }
                    closeIconImageView.setVisibility(View.GONE);
                    searchIconImageView.setVisibility(View.VISIBLE);
                    ((TextView) SearchProductActivity.this.findViewById(R.id.search_top_title_TextView)).setText(getResources().getString(R.string.select_from_category));
                    // Only requests categories when none are cached; otherwise it just makes the
                    // list visible.
                    showCategories();
                    productRecyclerView.setVisibility(View.GONE);
                    categoryListView.setVisibility(View.VISIBLE);

                } else {
                    // Any non-empty change starts a new search: the old results are dropped,
                    // pageTag goes back to "0" and the pending request is rescheduled.
                    products.clear();
                    closeIconImageView.setVisibility(View.VISIBLE);
                    searchIconImageView.setVisibility(View.GONE);

                    ((TextView) findViewById(R.id.search_top_title_TextView)).setText(String.format(getString(R.string.search_product_searching_product_message), searchEditText.getText().toString().trim()));
                    // Debounce example: typing s, h, o, e 200 ms apart removes and reposts the
                    // runnable four times, so only one request for "shoe" is sent, 600 ms after
                    // the last key.
                    handler.removeCallbacks(searchRunnable);
                    progressBar.setVisibility(View.VISIBLE);
                    pageTag = "0";
                    handler.postDelayed(searchRunnable, 600L); // Call the method as
                    // per the pause in
                    // the search term
                    // typing
                    productRecyclerView.setVisibility(View.GONE);
                    categoryListView.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // Handles the keyboard's search key only; any other action returns false so the system's
        // default handling applies.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    if (products != null) {
                        if (products.size() > 0) {
                            // Shows whatever results have already arrived; it does not send a new
                            // request, since the debounced runnable does that.
                            showProducts(products, gridMode);
                        }
                    }
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Returning true consumes the search action so the edit text does not also
                    // process it.
                    handled = true;
                }
                return handled;
            }
        });

        //------------------ UI Component Initialize START ------------------//

        homeFooter = inflater.inflate(R.layout.home_page_footer, productRecyclerView, false);
        // Both views belong to the shared footer, so the scroll listener and handleSearchResult
        // toggle them without going through the adapter.
        footerProgressBar = (ProgressBar) homeFooter.findViewById(R.id.home_screen_collections_popular_product_progress);
        footerEndText = (TextView) homeFooter.findViewById(R.id.home_screen_collections_popular_product_ends_textview);

        productRecyclerView = (RecyclerView) findViewById(R.id.search_product_productlist_listview);
        // Two columns; the span lookup below widens only the footer row.
        gridLayoutManager = new GridLayoutManager(this, 2);
        // The footer spans the full width. Example with 5 products: positions 0 to 4 take one
        // column each and position 5, the footer, takes both.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (productAdapter != null && productAdapter.isFooterPosition(position))
                    return gridLayoutManager.getSpanCount();
                else
                    return 1;
            }
        });
        productRecyclerView.setLayoutManager(gridLayoutManager);
        productRecyclerView.setHasFixedSize(true);

        progressBar = (ProgressBar) findViewById(R.id.search_product_progressbar);

        productRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                // Example with 20 loaded products: once the last visible position reaches 17, 17 +
                // 3 >= 20 holds and the next page is requested.
                int lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
                // 3 is the extra threshold to trigger the loading
                if (lastVisiblePosition + 3 >= products.size()) {
                    try {

                        // A request goes out only when more pages may exist and none is already
                        // pending, so repeated scroll events near the end do not stack requests.
                        if (!(productsEnd) && !(searchInProgress)) { 
                            if (footerEndText.getVisibility() == View.VISIBLE) {
                                footerEndText.setVisibility(View.GONE);
                            }
                            // The end text is hidden on the online path so the spinner replaces
                            // any earlier error message.
                            if (connectionDetector.isConnected()) {
                                footerProgressBar.setVisibility(View.VISIBLE);
                                if (footerEndText.getVisibility() == View.VISIBLE) {
                                    footerEndText.setVisibility(View.GONE);
                                }
                                requestProducts();
                            } else {
                                // Offline near the end: the error text is set once, and the toast
                                // plus spinner hiding happen only until endErrorShown is reset.
                                if (footerEndText.getVisibility() == View.GONE) {
                                    footerEndText.setText(R.string.popular_product_end_error);
                                    footerEndText.setVisibility(View.VISIBLE);
                                }
                                if (!(endErrorShown)) {
                                    showMessage(getString(R.string.check_internet));
                                    footerProgressBar.setVisibility(View.GONE);
                                    endErrorShown = true;

                                }

                            }
                        }

                    } catch (Exception e)
                    {
                        new ErrorReportTask(SearchProductActivity.this, e,
                                getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                                .execute(new String[0]);
                    }

                } else {
                    // Scrolling away from the end rearms the offline toast and hides the footer
                    // spinner.
                    endErrorShown = false;
                    footerProgressBar.setVisibility(View.GONE);
                }


            }
        });


    }

    /**
     * Uses the categories cached in dataManager. If none are cached, a category page request (39)
     * goes out only when pagination is enabled; otherwise the spinner is hidden and nothing is
     * bound.
     */
    private void loadCategories() {

        categories = dataManager.getCategories();
        progressBar.setVisibility(View.GONE);
        if (categories == null || (categories != null && categories.size() == 0))
        {
            progressBar.setVisibility(View.VISIBLE);
            if (paginationEnabled)
            {
                sendServiceRequest(39, null);
            }else
            {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            bindCategoryList();
        }
    }

    /**
     * Sends request 4 only when online and marks paging as busy, so the category scroll listener
     * stays quiet until a reply clears the flag.
     */
    private void requestCategories()
    {
        if (connectionDetector.isConnected()) {
            progressBar.setVisibility(View.VISIBLE);
            sendServiceRequest(4, null);
            paginationLoading = true;
        }
    }

    /**
     * Does not bind the adapter itself; when the cache is empty, binding happens later when the
     * reply to request 4 reaches loadCategories.
     */
    private void showCategories()
    {
        categories = dataManager.getCategories();
        if (categories == null || (categories != null && categories.size() == 0)) {
            if (connectionDetector.isConnected()) {
                sendServiceRequest(4, null);
            }
        }
        else
        {

            categoryListView.setVisibility(View.VISIBLE);}
    }

    /**
     * Clears the paging flag, creates the adapter on first use and otherwise refreshes it. It
     * reattaches all three list listeners, each call replacing the previous ones.
     */
    private void bindCategoryList() {
        paginationLoading = false;
        progressBar.setVisibility(View.GONE);
        if (categoryAdapter == null) {

            categoryAdapter = new ExpandableMenuAdapter(SearchProductActivity.this,categories);
            categoryListView.setAdapter(categoryAdapter);

        } else {
            categoryAdapter.notifyDataSetChanged();
        }
        categoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
                // Example with 30 categories, 5 visible from item 23: 23 + 5 + 3 = 31 >= 30, so
                // another page is fetched if pagination is available and enabled.
                if (dataManager.isPaginationAvailable() && paginationEnabled && ((firstVisibleItem + visibleItemCount + 3) >= categories
                        .size())) {
                    try {
                        // Request 39 is tried until dataManager reports those collections loaded,
                        // and only after that request 40, so the two kinds are fetched in that
                        // order.
                        if (!(paginationLoading) && !(dataManager.isCollectionsLoaded())) {
                            paginationLoading = true;
                            loadMoreProgressBar.setVisibility(View.VISIBLE);
                            sendServiceRequest(39, null);
                        } else if (!(paginationLoading) && !(dataManager.isCustomCollectionsLoaded())) {
                            paginationLoading = true;
                            loadMoreProgressBar.setVisibility(View.VISIBLE);
                            sendServiceRequest(40, null);
                        }
                    } catch (Exception e) {
                        new ErrorReportTask(SearchProductActivity.this, e,
                                getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                                .execute(new String[0]);
                    }
                }

            }
        });
        // Groups with subcategories toggle open or closed. Other groups act on their type: a
        // category opens ProductActivity, a product opens ProductDetailsActivity, and a webview
        // opens MainActivityContainer with a JSON feature description.
        categoryListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
        {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
                try
                {
                    // An out-of-range position throws here, and the outer catch turns it into an
                    // error report instead of a crash.
                    final Category category = categories.get(groupPosition);
                    if (category != null)
                    {
                        if (category.getSubCategories() != null && category.getSubCategories().size() > 0)
                        {
                            // The tracking event is sent only when the group opens, not when it
                            // collapses.
                            if (expandableListView.isGroupExpanded(groupPosition)) {
                                expandableListView.collapseGroup(groupPosition);
                            }else {
                                expandableListView.expandGroup(groupPosition);
                                try {
                                    SearchProductActivity.this.appUtility.trackEvent(SearchProductActivity.this.getString(R.string.category_productlist), SearchProductActivity.this.getString(R.string.action_category_click), category.getId(), 1L);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Returning true consumes the click, so the list does not toggle the
                            // group a second time.
                            return true;
                        }else
                        {
                            if (category.getType().equalsIgnoreCase(getString(R.string.category))) {
                                try
                                {
                                    appUtility.trackEvent(getString(R.string.category_productlist), getString(R.string.action_category_click), category.getId(), 1L);

                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(SearchProductActivity.this, ProductActivity.class);

                                intent.putExtra("ID",category.getId());

                                intent.putExtra(getString(R.string.title),
                                        category.getTitle());
                                // The url is cleared on the same Category object held in the
                                // categories list before it is attached to the intent.
                                category.setUrl("");
                                intent.putExtra(getString(R.string.categorymodel),category);

                                startActivity(intent);
                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);


                            } else if (category.getType().equalsIgnoreCase(
                                    getString(R.string.product))) {
                                try {
                                    Intent intent = new Intent(SearchProductActivity.this,
                                            ProductDetailsActivity.class);
                                    intent.putExtra("TAG", storeHelper.getProduct(category));
                                    // Passed as 0 here as in every other start of
                                    // ProductDetailsActivity in this class.
                                    intent.putExtra("ID", 0);
                                    startActivity(intent);

                                } catch (Exception e) {
                                    new ErrorReportTask(SearchProductActivity.this, e,
                                            getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            this.getClass().getSimpleName()).execute(new String[0]);
                                }

                            } else if (category.getType().equalsIgnoreCase(
                                    getString(R.string.webview))) {
                                try {
                                    // Nothing opens when the url is empty or is the literal text
                                    // "null"; the check ignores case.
                                    if (!TextUtils.isEmpty(category.getUrl()) && !category.getUrl().equalsIgnoreCase("null")) {
                                        JSONObject jsonObject = new JSONObject();
                                        if (!TextUtils.isEmpty(category.getTitle())) {
                                            jsonObject.put("feature_name", category.getTitle());
                                        } else {
                                            // A single space stands in for an empty title, so the
                                            // feature_name key is always present in the JSON.
                                            jsonObject.put("feature_name", " ");
                                        }

                                        jsonObject.put("container_id", "4");

                                        // The feature JSON is sent as a string extra, so every
                                        // value put here must be JSON-serialisable.
                                        jsonObject.put("app_details", storeHelper.getAppDetails());

                                        // ---------- Preparing the elements
                                        // for 4
                                        JSONObject elements = new JSONObject();
                                        elements.put("webview_url", category.getUrl());
                                        jsonObject.put("elements_json", elements);


                                        Intent intent = new Intent(SearchProductActivity.this, MainActivityContainer.class);
                                        intent.putExtra("feature_details",
                                                jsonObject.toString());
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    new ErrorReportTask(SearchProductActivity.this, e,
                                            getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            this.getClass().getSimpleName()).execute(new String[0]);
                                }

                            }
                        }
                    }
                }catch (Exception e)
                {
                    new ErrorReportTask(SearchProductActivity.this, e,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key),
                            SearchProductActivity.this.getClass().getSimpleName()).execute(new String[0]);
                }
                // Returning false for leaf groups leaves the default click handling in place.
                return false;
            }
        });
        // Same type dispatch as the group click, applied to one subcategory; a null child only
        // shows a message.
        categoryListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                try
                {
                    // Guards against a click on a group with no children; in that case nothing
                    // happens and false is returned.
                    if (categories.get(groupPosition).getSubCategories() != null && categories.get(groupPosition).getSubCategories().size() > 0)
                    {
                        final Category category = categories.get(groupPosition).getSubCategories().get(childPosition);
                        if (category != null)
                        {
                            if (category.getType().equalsIgnoreCase(getString(R.string.category))) {
                                try
                                {
                                    // The label combines parent and child ids, for example parent
                                    // 3 and child 12 give "cId_3_sId_12". Failures in tracking are
                                    // ignored here.
                                    appUtility.trackEvent(getString(R.string.category_productlist), getString(R.string.action_subcategory_click), "cId_"+category.getParentId()+"_sId_"+category.getId(), 1L);

                                }catch (Exception e)
                                {

                                }
                                Intent intent = new Intent(SearchProductActivity.this, ProductActivity.class);
                                intent.putExtra("ID",category.getId());
                                intent.putExtra(getString(R.string.title),
                                        category.getTitle());
                                category.setUrl("");
                                intent.putExtra(getString(R.string.categorymodel),category);
                                startActivity(intent);
                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);


                            } else if (category.getType().equalsIgnoreCase(
                                    getString(R.string.product))) {
                                try {
                                    Intent intent = new Intent(SearchProductActivity.this,
                                            ProductDetailsActivity.class);
                                    intent.putExtra("TAG", storeHelper.getProduct(category));
                                    intent.putExtra("ID", 0);
                                    startActivity(intent);

                                } catch (Exception e) {
                                    new ErrorReportTask(SearchProductActivity.this, e,
                                            getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            this.getClass().getSimpleName()).execute(new String[0]);
                                }

                            } else if (category.getType().equalsIgnoreCase(
                                    getString(R.string.webview))) {
                                try {
                                    if (!TextUtils.isEmpty(category.getUrl()) && !category.getUrl().equalsIgnoreCase("null")) {
                                        JSONObject jsonObject = new JSONObject();
                                        if (!TextUtils.isEmpty(category.getTitle())) {
                                            jsonObject.put("feature_name", category.getTitle());
                                        } else {
                                            jsonObject.put("feature_name", " ");
                                        }

                                        jsonObject.put("container_id", "4");

                                        jsonObject.put("app_details", storeHelper.getAppDetails());

                                        // ---------- Preparing the elements
                                        // for 4
                                        JSONObject elements = new JSONObject();
                                        elements.put("webview_url", category.getUrl());
                                        jsonObject.put("elements_json", elements);


                                        Intent intent = new Intent(SearchProductActivity.this, MainActivityContainer.class);
                                        intent.putExtra("feature_details",
                                                jsonObject.toString());
                                        startActivity(intent);
                                    }

                                } catch (Exception e) {
                                    new ErrorReportTask(SearchProductActivity.this, e,
                                            getResources().getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            this.getClass().getSimpleName()).execute(new String[0]);
                                }

                            }
                        }else
                        {
                            showMessage("No Products Avail For this Category");
                        }
                    }
                    }catch (Exception e)
                {
                    new ErrorReportTask(SearchProductActivity.this, e,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key),
                            SearchProductActivity.this.getClass().getSimpleName()).execute(new String[0]);
                }
                return false;
            }
        });

    }
    /**
     * Every request in this class goes through here, and serviceMessenger goes along each time so
     * that MessageHandler receives the replies.
     */
    public void sendServiceRequest(int dataType, Bundle bnd) {
        sendRequest(dataType, bnd, serviceMessenger);

    }


    /**
     * paginationEnabled changes only on a successful reply; on failure it keeps its previous
     * value, which starts as false.
     */
    private void handlePaginationStatus(Message msg) {
        try {
            Bundle data = msg.getData();
            if (data.getBoolean("REQUEST_STATUS")) {
                paginationEnabled = data.getBoolean(getString(R.string.is_pagination));
            }
        } catch (Exception e) {
            new ErrorReportTask(SearchProductActivity.this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                    .execute(new String[0]);
        }
    }


    /**
     * On success the paging flags and both spinners are cleared and the list rebinds. On failure
     * paginationLoading stays true, which blocks scroll triggers, and request 40 is tried instead
     * if pagination is enabled.
     */
    private void handleCategoryResult(Message msg){
        Bundle data = msg.getData();
        int collectionSize = 0;
        if (data.getBoolean("REQUEST_STATUS")) {
            collectionSize = data.getInt("collection_size");
            paginationLoading = false;
            progressBar.setVisibility(View.GONE);
            loadMoreProgressBar.setVisibility(View.GONE);
            bindCategoryList();
        } else {
            paginationLoading = true;
            if (paginationEnabled)
            {
                sendServiceRequest(40, null);
            }
        }
    }

    /**
     * Unlike handleCategoryResult, it clears the spinners and paginationLoading and rebinds
     * whether or not the request succeeded.
     */
    private void handleCollectionResult(Message msg)
    {
        Bundle data = msg.getData();
        boolean res = data.getBoolean("REQUEST_STATUS");
        int collectionSize = 0;
        progressBar.setVisibility(View.GONE);
        loadMoreProgressBar.setVisibility(View.GONE);
        if (res) {
            collectionSize = data.getInt("collection_size");
        }
        paginationLoading = false;
        bindCategoryList();
    }
    /**
     * Refreshes only the tapped row, whose icon then re-reads the wishlist membership; nothing
     * changes if no row was tapped.
     */
    private void handleWishlistResult(Message msg) {
        try {
            Bundle data = msg.getData();
            if (data.getBoolean("REQUEST_STATUS")) {
                if (productAdapter != null && selectedPosition != -1) {
                    productAdapter.notifyItemChanged(selectedPosition);
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(SearchProductActivity.this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                    .execute(new String[0]);
        }
    }

    /**
     * Handles replies to request 7. Replies whose keyword no longer matches the box are ignored
     * apart from hiding the footer spinner. A matching success appends a page or asks for the next
     * one, and a matching failure shows the error in the footer and title.
     */
    private void handleSearchResult(Message msg) {
        try {
            Bundle data = msg.getData();

            boolean res = data.getBoolean("REQUEST_STATUS");
            // Defaults to "" so a reply without a keyword can only match an empty search box.
            String reqKeyword = "";
            if (data.containsKey(getString(R.string.keywords))) {
                reqKeyword = data.getString(getString(R.string.keywords));
            }
            footerProgressBar.setVisibility(View.GONE);
            if (res) {

                ArrayList<Product> searchResult = null;

                // The cast is unchecked; a bundle entry of another type fails inside the try and
                // is reported.
                searchResult = (ArrayList<Product>) data.getSerializable(getResources().getString(R.string.product_list));

                // Only a reply whose keyword matches the current text, ignoring case, is shown.
                // Replies for a keyword the user has already changed are dropped here, so
                // productsEnd and pageTag are taken only from the current keyword's replies.
                if (reqKeyword.equalsIgnoreCase(searchEditText.getText()
                        .toString())) {
                    productsEnd = data.getBoolean("products_end");
                    pageTag = data.getString("TAG");


                    try {
                        appUtility.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_search_products), AppConfig.instance.getStoreName() + "_" + searchEditText.getText().toString(), 1L, "in_app_searches");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    footerProgressBar.setVisibility(View.GONE);
                    searchInProgress = false;
                    progressBar.setVisibility(View.GONE);
                    if (searchResult != null && searchResult.size() > 0) {
                        pageTag = data.getString("TAG");
                        // A reply tagged "1" replaces the list instead of extending it, so stale
                        // rows from an earlier page sequence do not remain.
                        if (pageTag.equalsIgnoreCase("1")) {
                            products.clear();
                        }
                        ((TextView) findViewById(R.id.search_top_title_TextView)).setText(String.format("%s \"%s\"", getString(R.string.search_result), reqKeyword.trim()));
                        products.addAll(searchResult);
                        showProducts(products, gridMode);
                    } else if (!(products != null && products.size() > 0)) {
                        if (productsEnd) {
                            productRecyclerView.setVisibility(View.GONE);
                            footerEndText.setVisibility(View.GONE);
                            TextView txtView = ((TextView) findViewById(R.id.search_top_title_TextView));
                            txtView.setText(String.format("%s %s \"%s\"", getString(R.string.no_search_result), getString(R.string.msg_for), reqKeyword));
                            txtView.setVisibility(View.VISIBLE);
                        } else {
                            productRecyclerView.setVisibility(View.VISIBLE);
                            footerEndText.setVisibility(View.GONE);
                            requestProducts();
                        }

                    } else {
                        // An empty page after earlier results either shows the end-of-list footer
                        // or fetches the following page right away.
                        if (productsEnd) {
                            productRecyclerView.setVisibility(View.VISIBLE);
                            footerEndText.setVisibility(View.VISIBLE);
                            footerEndText.setText(getString(R.string.product_list_end));
                            showProducts(products, gridMode);
                        } else {
                            footerProgressBar.setVisibility(View.VISIBLE);
                            requestProducts();
                        }
                    }
                }
            } else {
                if (reqKeyword.equalsIgnoreCase(searchEditText.getText()
                        .toString())) {
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                    footerProgressBar.setVisibility(View.GONE);
                    footerEndText.setVisibility(View.VISIBLE);
                    footerEndText.setText(getString(R.string.popular_product_end_error));
                    searchInProgress = false;
                    try
                    {
                        appUtility.trackEvent(getString(R.string.platform_engagement), getString(R.string.action_search_products), AppConfig.instance.getStoreName() + "_" + searchEditText.getText().toString(), 1L, "in_app_searches");

                    }catch (Exception e)
                    {
                        new ErrorReportTask(SearchProductActivity.this, e,
                                getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                                .execute(new String[0]);
                    }

                    // While the category list is showing, the title is reset to the category
                    // prompt; it becomes "no results" only when nothing has loaded for the
                    // keyword.
                    TextView txtView = ((TextView) findViewById(R.id.search_top_title_TextView));
                    if (categoryListView.getVisibility() == View.VISIBLE) {
                        txtView.setText(getString(R.string.select_from_category));
                    } else if (!(products != null && products.size() > 0)) {
                        txtView.setText(String.format("%s %s \"%s\"", getString(R.string.no_search_result), getString(R.string.msg_for), searchEditText.getText().toString().trim()));
                    }

                }
            }
        }catch (Exception e)
        {
            new ErrorReportTask(SearchProductActivity.this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                    .execute(new String[0]);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Overridden after super so the back press uses the same exit animation as the back arrow.
        overridePendingTransition(R.anim.shopify_left_in, R.anim.shopify_right_out);
    }

    /**
     * Sends one search page request (7) with the raw box text and pageTag, and marks the search as
     * in progress. When offline it shows a message and clears every spinner and flag so scrolling
     * can retry later.
     */
    private void requestProducts() {
        try {
            if (connectionDetector.isConnected()) {
                // The full-screen spinner appears only for the first page; later pages rely on the
                // footer spinner set by the caller.
                if (products != null && products.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                Bundle bnd = new Bundle();

                // The text is sent untrimmed, matching the untrimmed comparison in
                // handleSearchResult, so replies differ from the box only in case.
                bnd.putSerializable(getResources().getString(R.string.keywords),
                        searchEditText.getText().toString());
                bnd.putString("TAG", pageTag);


                sendServiceRequest(7, bnd);
                searchInProgress = true;
            } else {
                showMessage(getString(R.string.check_internet));
                searchInProgress = false;
                footerProgressBar.setVisibility(View.GONE);
                footerEndText.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception e) {

            new ErrorReportTask(this, e,
                    getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                    .execute(new String[0]);
        }
    }

    /**
     * Asks for the pagination setting (34) first, then loads categories from cache or requests
     * them. paginationEnabled stays false until the reply to request 34 is handled.
     */
    @Override
    protected void onServiceConnected(ComponentName name, IBinder service) {
        Bundle pags = new Bundle();
        pags.putString("TAG", getString(R.string.search));
        sendServiceRequest(34, pags);
        categories = dataManager.getCategories();
        if (categories == null || (categories != null && categories.size() == 0)) {
            requestCategories();
        } else {
            loadCategories();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the options menu is empty.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the adapter after each reset by the text watcher, or otherwise notifies the existing
     * one; either way the adapter renders the activity's products field.
     */
    private void showProducts(final ArrayList<Product> products, boolean grid) {
        productRecyclerView.setBackgroundColor(Color.WHITE);

        if (productAdapter == null) {
            productAdapter = new ProductAdapter(homeFooter, SearchProductActivity.this);
            productRecyclerView.setAdapter(productAdapter);
        } else {
            productAdapter.notifyDataSetChanged();
        }
        productRecyclerView.setVisibility(View.VISIBLE);
        categoryListView.setVisibility(View.GONE);

    }


    /**
     * Rebinds the category list when broadcasts report new data. A missing type extra makes
     * equalsIgnoreCase throw, and the catch turns that into an error report.
     */
    public class CategoryReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            int collectionSize = 0;
            try
            {
                if (type.equalsIgnoreCase(getString(R.string.category))) {
                    bindCategoryList();
                } else if (type
                        .equalsIgnoreCase(getString(R.string.custom_collection)))
                {
                    collectionSize = intent.getIntExtra("size", 0);
                    // A custom collection broadcast rebinds only when its size extra is exactly
                    // 50; any other size, including a missing extra read as 0, is ignored.
                    if (collectionSize == 50)
                    {
                        bindCategoryList();
                    }
                } else if (type.equalsIgnoreCase(getString(R.string.smart_collection)))
                {
                    bindCategoryList();
                }
            }    catch(Exception e){
                new ErrorReportTask(SearchProductActivity.this, e,
                        getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                        .execute(new String[0]);
            }
        }
    }

    /**
     * Created on the main thread in onCreate, so replies are handled on the main looper where
     * views may be touched. Each what code matches the request code sent with it, so a code must
     * be changed on both sides together.
     */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 7: {
                    handleSearchResult(msg);
                    break;
                }
                case 10: {
                    handleWishlistResult(msg);
                    break;


                }
                case 34:
                {
                    handlePaginationStatus(msg);
                    break;
                }
                case 4:
                {
                    try {
                        // A successful reply reads the now-filled cache through loadCategories; a
                        // failed one falls back to request 39 when pagination is enabled.
                        if (msg.getData().getBoolean("REQUEST_STATUS"))
                        {
                            loadCategories();
                        } else
                        {
                            if (paginationEnabled)
                            {
                                progressBar.setVisibility(View.VISIBLE);
                                sendServiceRequest(39, null);
                            }else
                            {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        new ErrorReportTask(SearchProductActivity.this, e, getResources()
                                .getString(R.string.app_id), getResources().getString(R.string.api_key),
                                SearchProductActivity.this.getClass().getSimpleName()).execute(new String[0]);
                    }
                    break;
                }

                case 39: {
                    handleCategoryResult(msg);
                    break;
                }
                case 40: {
                    handleCollectionResult(msg);
                    break;
                }


                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Shows one row per product in the activity's products list plus a single trailing footer row.
     * Rows use the grid or list layout according to gridMode, and each icon's tag holds its row
     * position for the click listeners.
     */
    public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int itemViewType = 1;
        private ShareClickListener shareClickListener;
        private WishlistClickListener wishlistClickListener;
        private Picasso imageLoader;
        /**
         * Both wishlist bitmaps are decoded once per adapter and shared by every row.
         */
        private Bitmap likeHoverBitmap = null, likeBitmap = null;
        private final Context context;
        private final View footerView;

        public ProductAdapter(View footer, Context ctx) {
            likeBitmap = null;
            likeHoverBitmap = null;
            wishlistClickListener = null;
            shareClickListener = null;
            context = ctx;
            footerView = footer;
            imageLoader = Picasso.with(ctx);
            likeBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.like_icon);
            likeHoverBitmap = BitmapFactory.decodeResource(
                    context.getResources(), R.drawable.like_icon_hover);
            wishlistClickListener = new WishlistClickListener();
            shareClickListener = new ShareClickListener();


        }

        /**
         * Examples: with 10 products only position 10 is the footer; with no products position 0
         * is, so the footer alone is shown.
         */
        public boolean isFooterPosition(int position) {
            boolean isFooter = true;
            if (products != null && products.size() > 0) {
                if (position != products.size()) {
                    isFooter = false;
                }
            } else {
                if (position != 0) {
                    isFooter = false;
                }
            }
            return isFooter;
        }

        /**
         * View type 2 marks the footer and 1 marks a product; onCreateViewHolder and
         * onBindViewHolder switch on the same values.
         */
        @Override
        public int getItemViewType(int position) {
            if (isFooterPosition(position)) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            View v;
            switch (viewType) {
                case 1: {

                    // The layout is chosen from gridMode when the holder is created, and
                    // onBindViewHolder casts by the same flag, so changing gridMode needs a fresh
                    // adapter or the cast fails.
                    if (gridMode) {
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_grid_item, null);
                        holder = new ProductGridHolder(v);
                    } else {
                        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list_item, null);
                        holder = new ProductListHolder(v);
                    }
                    break;
                }
                case 2: {
                    // The same footer view is wrapped each time; this works because the list holds
                    // exactly one footer position.
                    holder = new FooterHolder(footerView);
                    break;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only product rows need binding; the footer's contents are driven directly by the
            // activity.
            switch (holder.getItemViewType()) {

                case 1: {

                    if (gridMode) {
                        final ProductGridHolder gridHolder = (ProductGridHolder) holder;

                        final Product product = products.get(position);
                        // INVISIBLE rather than GONE keeps the grid cell's layout the same size
                        // whether or not the badge shows.
                        if (product.isOutOfStock()) {
                            gridHolder.outOfStockLayout.setVisibility(View.VISIBLE);
                        } else {
                            gridHolder.outOfStockLayout.setVisibility(View.INVISIBLE);
                        }
                        if (!(TextUtils.isEmpty(product.getTitle()))) {
                            gridHolder.titleTextView.setText(Html.fromHtml(product.getTitle()));
                        } else {
                            gridHolder.titleTextView.setText("");
                        }
                        gridHolder.wishIcon.bringToFront();
                        final ArrayList<ProductImage> imageList = product.getImages();
                        // The placeholder is set before loading, so a recycled holder never shows
                        // the previous product's image while the new one loads.
                        gridHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                        if (imageList != null && imageList.size() > 0) {
                            final ProductImage prdImage = imageList.get(0);

                            // Both values come from the same dimension, so grid images are loaded
                            // as squares.
                            final int width = (int) getResources().getDimension(R.dimen.home_page_item_height);
                            final int height = (int) getResources().getDimension(R.dimen.home_page_item_height);
                            imageLoader.load((prdImage.getUrl())).resize(width, height).transform(new ru.truba.touchgallery.ScaleTransformation(context, width, height)).centerCrop().into(gridHolder.productImage,new Callback() {
                                @Override
                                public void onSuccess() {
                                    gridHolder.imageProgressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {

                                    // The retry drops resize and centerCrop and keeps only the
                                    // scale transformation; a second failure restores the
                                    // placeholder.
                                    imageLoader.load(prdImage.getUrl()).transform(new ru.truba.touchgallery.ScaleTransformation(context, width, height))
                                            .into(gridHolder.productImage, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    gridHolder.imageProgressBar.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onError() {
                                                    gridHolder.imageProgressBar.setVisibility(View.GONE);
                                                    gridHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                                }
                                            });

                                }
                            });
                        }
                        // The icon is chosen fresh on every bind, which is why the onResume notify
                        // and the wishlist reply refresh keep it current.
                        final int wishlistPos = dataManager.getWishlistIndex(product);
                        // -1 means the product is not in the wishlist
                        gridHolder.wishIcon.setImageBitmap(wishlistPos != -1 ? likeHoverBitmap : likeBitmap);
                        // The click listeners are shared by all rows, so they recover the row from
                        // this tag, which is an Integer adapter position.
                        gridHolder.wishIcon.setTag(position);
                        gridHolder.wishIcon.setOnClickListener(wishlistClickListener);

                        gridHolder.shareIcon.setTag(position);
                        gridHolder.shareIcon.setOnClickListener(shareClickListener);

                        // OR-ing the flag keeps the view's other paint flags; calling it on every
                        // bind has no further effect once set.
                        gridHolder.mrpText.setPaintFlags(gridHolder.mrpText.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);

                        try {
                            // Prices come from the first variant only; a product without variants
                            // keeps whatever price texts the recycled holder showed before.
                            if (product.getVariants() != null && product.getVariants().size() > 0) {

                                Variant variant = product.getVariants().get(0);
                                float discountedPrice = variant.getPrice();
                                gridHolder.discountedPriceText.setText(storeHelper.formatPrice(String.valueOf(discountedPrice)));
                                float discountPercent = variant.getDiscountPercent();
                                if (discountPercent > 0) {
                                    // The pattern keeps up to two decimals and drops trailing
                                    // zeros: 12.5 shows "12.5", 33.333 shows "33.33" and 20.0
                                    // shows "20".
                                    DecimalFormat df = new DecimalFormat("#.##");
                                    String discountPercentageString = df.format(discountPercent);
                                    gridHolder.discountPercentText.setVisibility(View.VISIBLE);
                                    gridHolder.discountPercentText.setText(String.format(getString(R.string.msg_percentage_off), discountPercentageString));
                                    float price = variant.getMrp();
                                    // The crossed-out price appears only when a discount exists
                                    // and the MRP is above zero.
                                    if (price > 0) {

                                        gridHolder.mrpText.setVisibility(View.VISIBLE);
                                        gridHolder.mrpText.setText(storeHelper.formatPrice(String.valueOf(price)));
                                    } else {
                                        gridHolder.mrpText.setVisibility(View.GONE);
                                    }
                                } else {
                                    gridHolder.mrpText.setVisibility(View.GONE);
                                    gridHolder.discountPercentText.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            new ErrorReportTask(SearchProductActivity.this, e,
                                    getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                                    .execute(new String[0]);
                        }


                        // Opens details for the product captured at bind time, with a scale-up
                        // animation starting from the tapped cell's bounds.
                        gridHolder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ProductDetailsActivity.class);
                                intent.putExtra("TAG", product);
                                intent.putExtra("ID", 0);
                                Bundle options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle();
                                context.startActivity(intent, options);
                            }
                        });

                        // The holder keeps its position and the root view keeps the product as a
                        // tag; neither is read inside this class.
                        gridHolder.position = position;
                        gridHolder.rootView.setTag(product);

                    } else {
                        // List rows follow the grid logic with three differences: the title is
                        // plain text rather than parsed HTML, hidden badges use GONE, and width
                        // and height come from separate dimensions.
                        final ProductListHolder listHolder = (ProductListHolder) holder;
                        final Product product = products.get(position);

                        if (product.isOutOfStock()) {
                            listHolder.outOfStockLayout.setVisibility(View.VISIBLE);
                        } else {
                            listHolder.outOfStockLayout.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(product.getTitle())) {
                            listHolder.nameTextView.setText(product.getTitle());
                        } else {
                            listHolder.nameTextView.setText("");
                        }
                        listHolder.wishIcon.bringToFront();
                        final ArrayList<ProductImage> imageList = product.getImages();
                        listHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                        if (imageList != null && imageList.size() > 0) {
                            final ProductImage prdImage = imageList.get(0);

                            final int width = (int) getResources().getDimension(R.dimen.product_listitem_width);
                            final int height = (int) getResources().getDimension(R.dimen.product_listitem_height);

                            imageLoader.load((prdImage.getUrl())).resize(width, height).transform(new ru.truba.touchgallery.ScaleTransformation(context, width, height)).centerCrop().into(listHolder.productImage,new Callback() {
                                @Override
                                public void onSuccess() {
                                    listHolder.imageProgressBar.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {

                                    imageLoader.load(prdImage.getUrl()).transform(new ru.truba.touchgallery.ScaleTransformation(context, width, height))
                                            .into(listHolder.productImage, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    listHolder.imageProgressBar.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onError() {
                                                    listHolder.imageProgressBar.setVisibility(View.GONE);
                                                    listHolder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                                }
                                            });

                                }
                            });
                        }


                        final int wishlistPos = dataManager.getWishlistIndex(product);
                        // -1 means the product is not in the wishlist
                        listHolder.wishIcon.setImageBitmap(wishlistPos != -1 ? likeHoverBitmap : likeBitmap);
                        listHolder.wishIcon.setTag(position);
                        listHolder.wishIcon.setOnClickListener(wishlistClickListener);

                        // Set visible on every bind, so a recycled list row always shows the share
                        // icon.
                        listHolder.shareIcon.setVisibility(View.VISIBLE);
                        listHolder.shareIcon.setTag(position);
                        listHolder.shareIcon.setOnClickListener(shareClickListener);


                        listHolder.mrpText.setPaintFlags(listHolder.mrpText.getPaintFlags()
                                | Paint.STRIKE_THRU_TEXT_FLAG);

                        try {
                            if (product.getVariants() != null
                                    && product.getVariants().size() > 0) {


                                Variant variant = product.getVariants().get(0);
                                float discountedPrice = variant.getPrice();
                                listHolder.discountedPriceText.setText(storeHelper.formatPrice(String.valueOf(discountedPrice)));

                                float discountPercent = variant.getDiscountPercent();

                                float price = 0;
                                if (discountPercent > 0) {
                                    DecimalFormat df = new DecimalFormat("#.##");
                                    String discountPercentageString = df.format(discountPercent);
                                    listHolder.discountPercentText.setVisibility(View.VISIBLE);
                                    listHolder.discountPercentText.setText(
                                            String.format(getString(R.string.msg_percentage_off), discountPercentageString));
                                    price = variant.getMrp();
                                    if (price > 0) {
                                        listHolder.mrpText.setVisibility(View.VISIBLE);
                                        listHolder.mrpText.setText(storeHelper.formatPrice(String.valueOf(price)));
                                    } else {
                                        listHolder.mrpText.setVisibility(View.GONE);
                                    }
                                } else {
                                    // A product without a discount hides both the MRP and the
                                    // percentage, removing them from the row layout.
                                    listHolder.mrpText.setVisibility(View.GONE);
                                    listHolder.discountPercentText.setVisibility(View.GONE);
                                }
                            }
                        } catch (Exception e) {
                            new ErrorReportTask(SearchProductActivity.this, e,
                                    getResources().getString(R.string.app_id),
                                    getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                                    .execute(new String[0]);
                        }


                        listHolder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(context, ProductDetailsActivity.class);
                                intent.putExtra("TAG", product);
                                intent.putExtra("ID", 0);
                                Bundle options = ActivityOptions.makeScaleUpAnimation(
                                                        v, 0, 0, v.getWidth(),
                                                        v.getHeight()).toBundle();
                                context.startActivity(intent, options);
                            }
                        });

                        listHolder.position = position;
                        listHolder.rootView.setTag(product);
                    }
                    break;
                }

            }
        }

        @Override
        public int getItemCount() {
            // Always at least 1 for the footer: 10 products give 11, and an empty list gives 1.
            return products != null && products.size() > 0 ? products.size() + 1 : 1;
        }

        /**
         * Builds a plain-text share message from the tapped row's product and opens the system
         * chooser. The link is a deep link built from the product id when AppConfig enables deep
         * links, and the product URL otherwise.
         */
        private class ShareClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                try {
                    final int position = (Integer) v.getTag();
                    final Product product = products.get(position);
                    Spanned title=null;
                    if (!TextUtils.isEmpty(product.getTitle())) {
                        // Titles may hold HTML, so they are parsed before being joined into the
                        // text; a missing title becomes a single space.
                        title = Html.fromHtml(product.getTitle());
                    }
                    else {
                        title = Html.fromHtml(" ");
                    }

                    String text;
                    if (AppConfig.instance != null && AppConfig.instance.isDeepLinkEnabled()) {
                        text = "Check out what I have found on the "
                                + getString(R.string.app_name)
                                + ". \nI think you will like the "
                                + title
                                + ".\n\n"
                                + getString(R.string.deep_link_host)
                                + getString(R.string.deep_link_product_suburl)
                                + product.getId();
                    } else {

                        text = "Check out what I have found on the "
                                + getString(R.string.app_name)
                                + ". \nI think you will like the "
                                + title
                                + ".\n\n" + product.getProductUrl();
                    }
                    final Intent shareIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                    // The chooser lets the user pick the target app, and its heading repeats the
                    // product title and app name.
                    startActivity(Intent.createChooser(shareIntent, "Sharing "
                            + title + " via " + getString(R.string.app_name)));

                } catch (Exception e) {
                    new ErrorReportTask(SearchProductActivity.this, e,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                            .execute(new String[0]);

                }

            }

        }

        /**
         * Toggles the tapped product's wishlist state through the service (request 10). The toast
         * reflects the state before the change, and the row's icon is refreshed when the reply
         * arrives in handleWishlistResult.
         */
        class WishlistClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                try {
                    // Storing the position in the activity field is what lets the reply handler
                    // refresh exactly this row.
                    selectedPosition = (Integer) v.getTag();
                    Product product = products.get(selectedPosition);
                    if (dataManager.getWishlistIndex(product) != -1) {
                        showMessage(getResources().getString(R.string.remove_from_wishlist));
                    } else {
                        showMessage(getResources().getString(R.string.adding_to_wishlist));
                    }
                    Bundle bnd = new Bundle();
                    // The same "add" tag is sent whether the product is being added or removed.
                    bnd.putString("TAG", getString(R.string.add));
                    bnd.putSerializable(getString(R.string.wish_list), product);
                    sendServiceRequest(10, bnd);
                } catch (Exception e) {
                    new ErrorReportTask(SearchProductActivity.this, e,
                            getResources().getString(R.string.app_id),
                            getResources().getString(R.string.api_key), this.getClass().getSimpleName())
                            .execute(new String[0]);
                }

            }

        }

        /**
         * Caches the grid item's child views so binding avoids repeated lookups.
         */
        public class ProductGridHolder extends RecyclerView.ViewHolder {

            ProgressBar imageProgressBar;
            TextView titleTextView, discountedPriceText, mrpText, discountPercentText;
            View rootView;
            ImageView productImage, wishIcon,shareIcon;
            int position;
            LinearLayout outOfStockLayout;

            public ProductGridHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;
                imageProgressBar = (ProgressBar) itemView
                        .findViewById(R.id.product_grid_item_image_progressBar);
                titleTextView = (TextView) itemView.findViewById(R.id.txt_product_title);
                productImage = (ImageView) itemView.findViewById(R.id.imageview_product);
                wishIcon = (ImageView) itemView.findViewById(R.id.imageview_wish_icon);
                outOfStockLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_out_of_stock);
                shareIcon = (ImageView) itemView.findViewById(R.id.imageview_share_icon);
                discountedPriceText = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                mrpText = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercentText = (TextView) itemView.findViewById(R.id.txt_discount_percent);

            }
        }

        /**
         * Caches the list item's child views; the wishlist icon is the view with the
         * remove-product id in this layout.
         */
        public class ProductListHolder extends RecyclerView.ViewHolder {

            ProgressBar imageProgressBar;
            TextView nameTextView,discountedPriceText,mrpText,discountPercentText;
            View rootView;
            ImageView productImage,shareIcon,wishIcon;
            int position;
            LinearLayout outOfStockLayout;


            public ProductListHolder(View itemView) {
                super(itemView);
                this.rootView =itemView;
                imageProgressBar = (ProgressBar) itemView.findViewById(R.id.product_grid_item_image_progressBar);
                productImage  = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                nameTextView = (TextView) itemView.findViewById(R.id.txtView_product_name);
                discountedPriceText = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                mrpText =(TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercentText =(TextView) itemView.findViewById(R.id.txt_discount_percent);
                wishIcon = (ImageView) itemView.findViewById(R.id.imgView_remove_product);
                shareIcon = (ImageView) itemView.findViewById(R.id.imageview_share_icon);
                // The list layout has an add-to-cart button that this screen always hides, so the
                // row only offers wishlist and share.
                Button addtoCartBtn = (Button) itemView.findViewById(R.id.btn_add_to_cart);
                addtoCartBtn.setVisibility(View.GONE);
                outOfStockLayout = (LinearLayout) itemView.findViewById(R.id.linear_layout_out_of_stock);
            }
        }

        /**
         * Wraps the shared footer view with no binding logic of its own.
         */
        public class FooterHolder extends RecyclerView.ViewHolder {

            public FooterHolder(View view) {
                super(view);
            }
        }
    }

}
