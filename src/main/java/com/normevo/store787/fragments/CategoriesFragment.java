/*
 * Shows a store's categories in an expandable list, with an optional banner header, an error
 * screen and a load-more footer. Each new view sends request 34 through the hosting HostActivity.
 * It then either shows the categories the DataManager singleton already holds, or calls loadData
 * to send requests 4 and 19; each reply comes back through replyMessenger to CategoryHandler,
 * which dispatches on the message code. The reply handlers and the scroll listener share the
 * loadingMore and hasMorePages flags: scrolling near the end sends request 39 or 40 only when no
 * load is pending, and the handlers for those replies clear the flag and redraw. Taps on groups,
 * children or the banner open a product list, a product page or a web container, chosen by the
 * item's type, and a broadcast receiver redraws the list on "category_broadcast" intents.
 */
package com.normevo.store787.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.normevo.store787.MainMenuTypeThree;
import com.normevo.store787.R;
import com.normevo.store787.activities.HostActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.ProductActivity;
import com.normevo.store787.activities.ProductDetailsActivity;
import com.normevo.store787.adapters.ExpandableMenuAdapter;
import com.normevo.store787.providers.AppDetailsProvider;

import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.Category;

public class CategoriesFragment extends BaseFragment {
    /**
     * Comes from DataManager.getInstance; the categories shown here, and the pagination checks the
     * scroll listener makes, are read from a DataManager.
     */
    private DataManager categoryManager;
    /**
     * Reply address sent with every request; it is built in onCreateView before the first request
     * so that replies reach CategoryHandler.
     */
    private Messenger replyMessenger;
    /**
     * Created lazily by refreshAdapter and reset to null on each onCreateView, so a recreated view
     * gets an adapter bound to its new list.
     */
    ExpandableMenuAdapter categoryAdapter = null;
    ExpandableListView categoryList = null;
    /**
     * Group rows of the list, reloaded from categoryManager in onCreateView and showCategories and
     * indexed by group position in the click listeners.
     */
    private ArrayList<Category> categories;
    /**
     * Last banner from a successful reply 19; a later failed reply leaves it unchanged. A banner
     * that has an image counts as content in updateErrorView.
     */
    private Banner bannerData;
    /**
     * True while a request from loadData or from paging is outstanding; the scroll listener sends
     * nothing while it is set.
     */
    private boolean loadingMore;
    /**
     * Set only from a successful reply 34 and false until then; every path that sends request 39
     * or 40 checks it first.
     */
    private boolean hasMorePages;
    private View footerView;
    private ProgressBar footerProgressBar;
    private ProgressBar loadingBar;
    /**
     * Set once reply 4 arrives and never cleared; showCategories sends request 39 only after it is
     * set.
     */
    private boolean responseReceived = false;
    private View errorView;
    private Button retryButton;
    private TextView errorText;

    private RelativeLayout headerDivider;
    private ImageView headerImage;
    private AppDetailsProvider detailsProvider;
    private CategoryReceiver categoryReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        categoryReceiver = new CategoryReceiver();
        // Registered on each view creation and removed in onDestroyView.
        activity.registerReceiver(categoryReceiver, new IntentFilter("category_broadcast"));

        // A Handler built without a Looper binds to the calling thread, here the UI thread, so
        // every reply handler can touch views directly.
        replyMessenger = new Messenger(new CategoryHandler());
        initFragment();
        final View mainCategoriesView = inflater.inflate(R.layout.categories_page, null);
        categoryList = (ExpandableListView) mainCategoriesView.findViewById(R.id.explist_itemCategories);
        loadingBar = (ProgressBar) mainCategoriesView.findViewById(R.id.category_progressBar);

        //holding the banner from main menu
        final View header = inflater.inflate(R.layout.categories_page_list_header, null);
        headerDivider = (RelativeLayout) header.findViewById(R.id.categoriesPage_header_divider_RelativeLayout);
        categoryList.addHeaderView(header);

        categoryManager = DataManager.getInstance(activity);
        // Found through the list rather than through the header view; ListView's findViewById also
        // searches the header views it holds.
        headerImage = (ImageView) categoryList.findViewById(R.id.categoriesPage_header_image);

        detailsProvider = AppDetailsProvider.getInstance(activity);

        //Error View
        errorView = mainCategoriesView.findViewById(R.id.error_CategoriesPage);
        retryButton = (Button) mainCategoriesView.findViewById(R.id.error_screen_retry_btn);
        errorText = (TextView) mainCategoriesView.findViewById(R.id.error_screen_description);

        footerView = inflater.inflate(R.layout.load_more_footer, null);
        // The footer spinner is shown by the scroll listener while a page request is pending, and
        // hidden by the handlers for replies 39 and 40.
        categoryList.addFooterView(footerView);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.load_more_progressBar);
        // Retry reruns loadData, which only refreshes the error view while offline.
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        // Request 34 goes out on every view creation; its reply sets hasMorePages, which all the
        // paging paths depend on.
        Bundle bun = new Bundle();
        bun.putString("TAG", getResources().getString(R.string.category));
        sendRequest(34, bun);

        categoryAdapter = null;

        // Cached categories skip the network: a non-empty list is shown at once, while a null or
        // empty one starts loadData.
        categories = categoryManager.getCategories();
        if (categories != null && categories.size() != 0) {
            showCategories();
        } else {
            loadData();
        }

        return mainCategoriesView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView; unregistering a receiver that is not
        // registered throws, so the two calls must stay matched.
        activity.unregisterReceiver(categoryReceiver);
    }

    /**
     * Drops the request silently when the fragment has no activity. Otherwise the host, which must
     * be a HostActivity, gets it with replyMessenger so that the reply returns to CategoryHandler.
     */
    public void sendRequest(int requestType, Bundle data) {
        if (getActivity() != null) {
            ((HostActivity) getActivity()).sendRequest(requestType, data, replyMessenger);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressLint("HandlerLeak")
    private class CategoryHandler extends Handler {

        @Override
        public void handleMessage(Message responseMessage) {
            // Dispatches on the reply's request code; any code not listed is ignored.
            switch (responseMessage.what) {
                case 19:
                    handleBannerResponse(responseMessage);
                    break;
                case 4:
                    handleCategoriesResponse(responseMessage);
                    break;
                case 39:
                    handleSyncResponse(responseMessage);
                    break;
                case 40:
                    handleNextPageResponse(responseMessage);
                    break;
                case 34:
                    handleCollectionsResponse(responseMessage);
                    break;
            }
        }
    }

    /**
     * Handles reply 34. Only a successful reply changes hasMorePages; a failed one keeps its
     * earlier value, which is false unless an earlier reply set it. Exceptions are reported
     * through ErrorReportTask instead of being thrown.
     */
    private void handleCollectionsResponse(Message responseMessage) {
        try {
            if (isAdded()) {
                Bundle data = responseMessage.getData();
                boolean status = data.getBoolean("REQUEST_STATUS");
                if (status) {
                    hasMorePages = data.getBoolean(this.getString(R.string.is_pagination));
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), getClass().getSimpleName())
                    .execute();
        }
    }

    /**
     * Handles reply 4. The banner is redrawn here as well as in handleBannerResponse, so the
     * header matches bannerData whichever of replies 4 and 19 is handled last. On failure it sends
     * request 39 when hasMorePages is set and the device is online, shows a message when offline,
     * and otherwise shows the error view.
     */
    private void handleCategoriesResponse(Message responseMessage) {
        try {
            if (isAdded()) {
                // Records that reply 4 came back; showCategories needs this before it will send
                // request 39.
                responseReceived = true;
                loadingBar.setVisibility(View.GONE);
                Bundle data = responseMessage.getData();
                boolean status = data.getBoolean("REQUEST_STATUS");
                if (bannerData != null && bannerData.getImage() != null) {
                    showBanner();
                } else {
                    hideBanner();
                }
                if (status) {
                    // On success the categories are read again from categoryManager, not from the
                    // message bundle.
                    showCategories();
                } else {
                    if (hasMorePages) {
                        if (connectionDetector.isConnected()) {
                            sendRequest(
                                    39,
                                    null);
                        } else {
                            showMessage(getResources().getString(R.string.check_internet));
                        }
                    } else {
                        updateErrorView();
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(
                    R.string.api_key), getClass().getSimpleName()).execute();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the shared static flag on every resume; the fragment takes no other action on it.
        if (MainMenuTypeThree.pendingRefresh) {
            MainMenuTypeThree.pendingRefresh = false;
        }
    }

    /**
     * Handles reply 19. A successful reply replaces bannerData with the Serializable stored under
     * the get_banners key, and the header shows only when that banner has an image. A failed reply
     * hides the header but keeps the earlier bannerData, so updateErrorView may still count it as
     * content.
     */
    private void handleBannerResponse(Message responseMessage) {
        try {
            if (isAdded()) {
                Bundle data = responseMessage.getData();
                boolean status = data.getBoolean("REQUEST_STATUS");
                if (status) {
                    bannerData = (Banner) data.getSerializable(this
                            .getString(R.string.get_banners));
                    if (bannerData != null && bannerData.getImage() != null) {
                        showBanner();
                    } else {
                        hideBanner();
                    }
                } else {
                    hideBanner();
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(
                    R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * Reply to request 39. On success it clears loadingMore and redraws the list. On failure
     * loadingMore stays true and the spinner stays up while request 40 is tried, which happens
     * only when hasMorePages is set and the device is online. Otherwise the spinners and
     * loadingMore are cleared, as a 40 reply would.
     */
    private void handleSyncResponse(Message responseMessage) {
        if (isAdded()) {
            Bundle data = responseMessage.getData();
            boolean status = data.getBoolean("REQUEST_STATUS");
            if (status) {
                int collectionSize = data.getInt("collection_size");
                loadingMore = false;
                // Both spinners are cleared because the request may have come from loadData's
                // full-screen bar or from the footer during scrolling.
                loadingBar.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.GONE);
                refreshAdapter();
            } else {
                loadingMore = true;
                loadingBar.setVisibility(View.VISIBLE);
                if (hasMorePages) {
                    if (connectionDetector.isConnected()) {
                        sendRequest(
                                40,
                                null);
                    } else {
                        showMessage(getResources().getString(R.string.check_internet));
                    }
                }
                // Connectivity is read again here, so this also covers the offline path. For
                // example, with hasMorePages true but no connection, the message is shown and then
                // the spinners clear and the error state shows if nothing is loaded.
                if (!hasMorePages || !connectionDetector.isConnected()) {
                    loadingBar.setVisibility(View.GONE);
                    footerProgressBar.setVisibility(View.GONE);
                    loadingMore = false;
                    updateErrorView();
                }
            }
        }
    }

    /**
     * Handles reply 40 and ends the load whatever its status: both spinners hide, loadingMore
     * clears so scrolling can request again, and the error view and list are redrawn from whatever
     * categories now holds.
     */
    private void handleNextPageResponse(Message responseMessage) {
        if (isAdded()) {
            Bundle data = responseMessage.getData();
            boolean status = data.getBoolean("REQUEST_STATUS");
            loadingBar.setVisibility(View.GONE);
            footerProgressBar.setVisibility(View.GONE);
            if (status) {
                int collectionSize = data.getInt("collection_size");
            }

            loadingMore = false;
            updateErrorView();
            refreshAdapter();
        }
    }

    /**
     * Requests are sent only when online. loadingMore is set here and cleared once the categories
     * are shown or by the 39 and 40 reply handlers, so scroll paging waits for those replies.
     */
    private void loadData() {
        if (connectionDetector.isConnected()) {
            loadingBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            // Requests 4 and 19 go out back to back; both of their handlers redraw the banner, so
            // their order does not matter.
            sendRequest(4,
                    null);
            sendRequest(19, null);
            loadingMore = true;
        } else {
            loadingBar.setVisibility(View.GONE);
            // Offline, the error view shows the check_internet text, unless a banner image or
            // categories are already loaded.
            updateErrorView();
        }
    }

    /**
     * Reads categories again from categoryManager. With data, it redraws the banner and the list
     * and clears loadingMore. With none, it sends request 39 only when online, hasMorePages is set
     * and reply 4 has arrived; when online without those it shows the error view, and when offline
     * it only shows a message.
     */
    private void showCategories() {
        categories = categoryManager.getCategories();
        loadingBar.setVisibility(View.GONE);
        if (categories != null && categories.size() != 0) {
            if (bannerData != null && bannerData.getImage() != null) {
                showBanner();
            } else {
                hideBanner();
            }
            loadingBar.setVisibility(View.GONE);
            loadingMore = false;
            refreshAdapter();
        } else {
            if (connectionDetector.isConnected()) {
                // The full-screen spinner stays up until the handler for the reply to 39 hides it.
                loadingBar.setVisibility(View.VISIBLE);
                if (hasMorePages && responseReceived) {
                    sendRequest(
                            39,
                            null);
                } else {
                    loadingBar.setVisibility(View.GONE);
                    updateErrorView();
                }
            } else {
                showMessage(getResources().getString(R.string.check_internet));
            }
        }

    }

    /**
     * Reads categories.size() directly, so categories must be non-null when it runs. The three
     * listeners below are set again on every call, each one replacing the previous listener.
     */
    private void refreshAdapter() {
        if (categories.size() > 0) {
            updateErrorView();
        }
        // The adapter gets the categories list reference once; later calls only tell it the data
        // changed.
        if (categoryAdapter == null) {
            categoryAdapter = new ExpandableMenuAdapter(getActivity(),
                    categories);
            categoryList.setAdapter(categoryAdapter);
        } else {
            categoryAdapter.notifyDataSetChanged();

        }

        categoryList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                final DataManager categoryManager = DataManager
                        .getInstance(activity);

                // Request more data once the list is within three rows of its end
                if (categoryManager.isPaginationAvailable()
                        && hasMorePages
                        && ((firstVisibleItem + visibleItemCount + 3) >= categories
                        .size())) {
                    // For example, with 20 categories, first visible 10 and 8 visible, 10 + 8 + 3
                    // = 21 ≥ 20, so a request is considered. The positions count the header row
                    // and any expanded children, while the size counts only groups.
                    try {
                        // Request 39 is chosen while collections are not loaded, and request 40
                        // only once they are loaded and custom collections are not. When both are
                        // loaded, or a load is pending, nothing is sent.
                        if (!loadingMore
                                && !categoryManager.isCollectionsLoaded()) {

                            if (connectionDetector.isConnected()) {
                                // Set before sending, so the scroll events that follow send no
                                // second request before the reply arrives.
                                loadingMore = true;
                                footerProgressBar
                                        .setVisibility(View.VISIBLE);
                                sendRequest(
                                        39,
                                        null);
                            } else {
                                showMessage(getResources().getString(
                                                R.string.check_internet));
                            }
                        } else if (!loadingMore
                                && !categoryManager
                                .isCustomCollectionsLoaded()) {
                            if (connectionDetector.isConnected()) {
                                loadingMore = true;
                                footerProgressBar
                                        .setVisibility(View.VISIBLE);
                                sendRequest(
                                        40,
                                        null);
                            } else {
                                showMessage(getResources().getString(
                                                R.string.check_internet));
                            }
                        }
                    } catch (Exception e) {
                        new ErrorReportTask(activity, e, getResources().getString(
                                R.string.app_id), getResources().getString(R.string.api_key),getClass().getSimpleName())
                                .execute();
                    }
                }
            }
        });

        categoryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                try {
                    // Group positions index categories directly; the header row is not counted in
                    // groupPosition.
                    final Category model = categories
                            .get(groupPosition);

                    if (model != null) {
                        if (model.getSubCategories() != null
                                && model.getSubCategories().size() > 0) {
                            // Groups with subcategories are toggled here, and returning true marks
                            // the click as handled. An analytics event is sent only on expand, and
                            // a failure there is only printed.
                            if (parent.isGroupExpanded(groupPosition)) {
                                parent.collapseGroup(groupPosition);
                            } else
                            {
                                parent.expandGroup(groupPosition);
                                try {
                                    appUtility.trackEvent(getString(R.string.category_productlist), getString(R.string.action_category_click), model.getId(), 1);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            return true;
                        } else {
                            // Leaf groups branch on their type, compared case-insensitively with
                            // string resources; a type that matches none of them does nothing.
                            if (model.getType().equalsIgnoreCase(
                                    getString(R.string.category))) {
                                try {
                                    appUtility.trackEvent(getString(R.string.category_productlist), getString(R.string.action_category_click), model.getId(), 1);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                final Intent intent = new Intent(activity,
                                        ProductActivity.class);
                                intent.putExtra("ID", model.getId());
                                intent.putExtra(
                                        getString(R.string.title),
                                        model.getTitle());
                                // Clears the URL on the category object held in categories before
                                // it goes into the intent, so that list item keeps the empty URL
                                // afterwards.
                                model.setUrl("");
                                intent.putExtra(
                                        getString(R.string.categorymodel),
                                        model);
                                activity.startActivity(intent);
                                // overridePendingTransition must follow startActivity to apply to
                                // the transition it started.
                                getActivity()
                                        .overridePendingTransition(
                                                R.anim.shopify_right_in,
                                                R.anim.shopify_left_out);
                            } else if (model.getType()
                                    .equalsIgnoreCase(
                                            getString(R.string.product))) {
                                try {
                                    final Intent intent = new Intent(activity,
                                            ProductDetailsActivity.class);
                                    // detailsProvider builds the product model from the category
                                    // item; it is passed under "TAG" with an ID of 0.
                                    intent.putExtra("TAG", detailsProvider
                                            .getProduct(model));
                                    intent.putExtra("ID", 0);
                                    startActivity(intent);
                                } catch (final Exception e) {
                                    new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(
                                            R.string.api_key), getClass().getSimpleName()).execute();
                                }
                            } else if (model.getType().equalsIgnoreCase(getString(R.string.webview))) {
                                try {
                                    // A URL that is empty, or the text "null" in any letter case,
                                    // opens nothing.
                                    if (!TextUtils.isEmpty(model.getUrl()) && !model.getUrl().equalsIgnoreCase("null")) {
                                        // Builds the feature description passed to
                                        // MainActivityContainer as a JSON string: the title (a
                                        // single space when empty), container_id "4", the app
                                        // details, and the URL nested under elements_json.
                                        final JSONObject featureJsonObject = new JSONObject();
                                        if (!TextUtils.isEmpty(model.getTitle())) {
                                            featureJsonObject.put("feature_name", model.getTitle());
                                        } else {
                                            featureJsonObject.put("feature_name", " ");
                                        }
                                        featureJsonObject.put("container_id", "4");
                                        featureJsonObject.put("app_details", detailsProvider.getAppDetails());
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("webview_url", model.getUrl());
                                        featureJsonObject.put("elements_json", jsonObject);
                                        Intent intent = new Intent(activity, MainActivityContainer.class);
                                        intent.putExtra("feature_details", featureJsonObject.toString());
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(
                                            R.string.api_key), getClass().getSimpleName()).execute();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(
                            R.string.api_key), getClass().getSimpleName()).execute();
                }
                // Leaf groups return false, leaving the list's default group-click handling in
                // place.
                return false;
            }
        });

        categoryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                try {

                    // Children are reached through their group's subcategories, so a group with
                    // none handles no child clicks.
                    if (categories.get(groupPosition).getSubCategories() != null && categories.get(groupPosition).getSubCategories().size() > 0) {
                        final Category model = categories.get(groupPosition).getSubCategories().get(childPosition);

                        if (model != null) {

                            // Same type dispatch as the group listener, applied to the
                            // subcategory.
                            if (model.getType().equalsIgnoreCase(
                                    getString(R.string.category))) {
                                try {
                                    // The analytics label joins the parent and child ids; for
                                    // example, parent 12 and child 5 give "cId_12_sId_5".
                                    appUtility.trackEvent(getString(R.string.category_productlist), getString(R.string.action_subcategory_click), "cId_" + model.getParentId() + "_sId_" + model.getId() , 1);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                final Intent intent = new Intent(activity,
                                        ProductActivity.class);
                                intent.putExtra("ID", model.getId());
                                intent.putExtra(
                                        getString(R.string.title),
                                        model.getTitle());
                                model.setUrl("");
                                intent.putExtra(
                                        getString(R.string.categorymodel),
                                        model);
                                activity.startActivity(intent);
                                getActivity()
                                        .overridePendingTransition(
                                                R.anim.shopify_right_in,
                                                R.anim.shopify_left_out);
                            } else if (model.getType()
                                    .equalsIgnoreCase(
                                            getString(R.string.product))) {
                                try {
                                    final Intent intent = new Intent(activity,
                                            ProductDetailsActivity.class);
                                    intent.putExtra("TAG", detailsProvider
                                            .getProduct(model));
                                    intent.putExtra("ID", 0);
                                    startActivity(intent);
                                } catch (final Exception e) {
                                    new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(
                                            R.string.api_key), getClass().getSimpleName()).execute();
                                }
                            } else if (model.getType().equalsIgnoreCase(getString(R.string.webview))) {
                                try {
                                    if (!TextUtils.isEmpty(model.getUrl()) && !model.getUrl().equalsIgnoreCase("null")) {
                                        final JSONObject featureJsonObject = new JSONObject();
                                        if (!TextUtils.isEmpty(model.getTitle())) {
                                            featureJsonObject.put("feature_name", model.getTitle());
                                        } else {
                                            featureJsonObject.put("feature_name", " ");
                                        }
                                        featureJsonObject.put("container_id", "4");
                                        featureJsonObject.put("app_details", detailsProvider.getAppDetails());
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("webview_url", model.getUrl());
                                        featureJsonObject.put("elements_json", jsonObject);
                                        Intent intent = new Intent(activity, MainActivityContainer.class);
                                        intent.putExtra("feature_details", featureJsonObject.toString());
                                        startActivity(intent);
                                    }
                                } catch (Exception e) {
                                    new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(
                                            R.string.api_key), getClass().getSimpleName()).execute();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(
                            R.string.api_key), getClass().getSimpleName()).execute();
                }
                // Returns false in every case, so the click is never marked as handled.
                return false;
            }
        });

    }

    /**
     * Callers check bannerData and its image first, because bannerData is used here without a null
     * check. The header and divider show before the image loads, and Picasso's error callback
     * hides them again if loading fails.
     */
    private void showBanner() {
        final ProductImage bannerImage = bannerData.getImage();
        if (bannerImage != null) {
            headerImage.setVisibility(View.VISIBLE);
            headerDivider.setVisibility(View.VISIBLE);
            // The click handler reads bannerData at tap time, so a later reply 19 changes where a
            // tap leads without the listener being reset.
            headerImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Category banners pass the banner's own id and title, plus its Category
                        // only when one is present.
                        if (bannerData.getType().equalsIgnoreCase(getString(R.string.category))) {
                            Category categoryModel = bannerData.getCategory();
                            Intent intent = new Intent(v.getContext(), ProductActivity.class);
                            intent.putExtra("ID", bannerData.getId());
                            intent.putExtra(getString(R.string.title), bannerData.getTitle());
                            if (categoryModel != null) {
                                intent.putExtra(getString(R.string.categorymodel), categoryModel);
                            }
                            startActivity(intent);
                        } else if (bannerData.getType().equalsIgnoreCase(getString(R.string.product))) {
                            try {
                                final Intent intent = new Intent(activity,
                                        ProductDetailsActivity.class);
                                intent.putExtra("TAG", detailsProvider
                                        .getProduct(bannerData));
                                intent.putExtra("ID", 0);
                                startActivity(intent);
                            } catch (final Exception e) {
                                new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(
                                        R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        } else if (bannerData.getType().equalsIgnoreCase(getString(R.string.webview))) {
                            try {
                                // Here only an empty URL is rejected, and the title is passed as
                                // it is.
                                if (!TextUtils.isEmpty(bannerData.getUrl())) {
                                    final JSONObject featureJsonObject = new JSONObject();
                                    featureJsonObject.put("feature_name", bannerData.getTitle());
                                    featureJsonObject.put("container_id", "4");
                                    featureJsonObject.put("app_details", detailsProvider.getAppDetails());
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("webview_url", bannerData.getUrl());
                                    featureJsonObject.put("elements_json", jsonObject);
                                    Intent intent = new Intent(activity, MainActivityContainer.class);
                                    intent.putExtra("feature_details", featureJsonObject.toString());
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                                new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(
                                        R.string.api_key), getClass().getSimpleName()).execute();
                            }
                        }
                    } catch (Exception e) {
                        new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id), getResources().getString(
                                R.string.api_key), getClass().getSimpleName()).execute();
                    }
                }
            });
            Picasso.with(getActivity()).load(bannerImage.getUrl()).into(headerImage, new Callback() {
                @Override
                public void onSuccess() {
                    headerImage.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    hideBanner();
                }
            });
        } else {
            hideBanner();
        }

    }

    /**
     * Hides the image and the divider; the header row itself stays in the list.
     */
    private void hideBanner() {
        headerDivider.setVisibility(View.GONE);
        headerImage.setVisibility(View.GONE);
    }

    /**
     * Does nothing while the fragment is detached. The list counts as having content when a banner
     * with an image or at least one category exists; for example, no categories but a banner image
     * still shows the list with only its header. Otherwise the error text depends on connectivity
     * at this moment, and both the list and the spinner are hidden.
     */
    private void updateErrorView() {
        if (isAdded()) {
            if ((bannerData != null && bannerData.getImage() != null) || (categories != null && categories.size() > 0)) {
                errorView.setVisibility(View.GONE);
                categoryList.setVisibility(View.VISIBLE);
            } else {
                if (!connectionDetector.isConnected()) {
                    errorText.setText(getResources().getString(
                            R.string.check_internet));
                } else {
                    errorText.setText(getResources().getString(
                            R.string.error_msg));
                }
                errorView.setVisibility(View.VISIBLE);
                categoryList.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the main thread for "category_broadcast" intents while a view exists, and redraws
     * the list for the category and smart_collection types.
     */
    public class CategoryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String type = intent.getStringExtra("type");
            try {
                if (type.equalsIgnoreCase(getString(R.string.category))) {
                    refreshAdapter();
                } else if (type.equalsIgnoreCase(getString(R.string.custom_collection))) {
                    // A custom_collection update redraws the list only when the size extra is
                    // exactly 50; any other value, including the default 0 when the extra is
                    // absent, is ignored.
                    int size = intent.getIntExtra("size", 0);
                    if (size == 50) {
                        refreshAdapter();
                    }
                } else if (type.equalsIgnoreCase(getString(R.string.smart_collection))) {
                    refreshAdapter();
                }
            } catch (Exception e) {
                new ErrorReportTask(activity, e, getResources().getString(R.string.app_id), getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
