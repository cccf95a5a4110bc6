/*
 * Shows a favourites list with a My Account tab, and talks to the hosting activity through
 * numbered Messenger requests: 9 adds a cart item, 10 syncs or removes wishlist entries, and 15
 * asks whether My Account is available. onCreateView builds the views and sends the account
 * request. onResume reloads the wishlist from DataManager and, when the platform is shopify and a
 * connection exists, starts a sync. FavouriteMessageHandler routes replies by code to their
 * handlers, while WishListAdapter renders rows whose buttons carry their position as a tag, which
 * the remove, share and add-to-cart listeners read back. An add goes straight to the cart or
 * through VariantsChooserDialog, and pendingAddPosition carries the row along so a successful add
 * also removes it from favourites.
 */
package com.normevo.store787.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normevo.store787.R;
import com.normevo.store787.activities.CashbackActivity;
import com.normevo.store787.activities.HostActivity;
import com.normevo.store787.activities.MyAddressesActivity;
import com.normevo.store787.activities.MyOrdersActivity;
import com.normevo.store787.activities.ProductDetailsActivity;
import com.normevo.store787.activities.SettingsActivity;
import com.normevo.store787.providers.AppDetailsProvider;
import com.normevo.store787.common.AppHost;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.customView.FlowLayout;
import plobalapps.android.baselib.customView.RecyclerListListener;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.ProductOption;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.models.WishListItem;

/**
 * This shows the favourites and My Account page.
 */

public class ProfilePageFragment extends BaseFragment {

    /**
     * list of all products in fav list
     */
    public static ArrayList<Product> productList;
    /**
     * to hold fragment position
     */
    int pagePosition = -1;
    /**
     * tab view for showing fav.
     */
    private TextView favouriteTab = null;
    /**
     * tab view for showing myaccount.
     */
    private TextView myAccountTab = null;
    /**
     * list view to show fav products.
     */
    private RecyclerView favouriteList = null;
    /**
     * layout manager to manage fav product list.
     */
    private LinearLayoutManager layoutManager = null;
    /**
     * container for myaccount page.
     */
    private LinearLayout myAccountContainer = null;
    /**
     * transparent view to prevent user interaction.
     */
    RelativeLayout transparentView;
    /**
     * list to hold fav. products.
     */
    private ArrayList<WishListItem> wishList = null;
    /**
     * listeners for removing fav. products and adding them to the cart.
     */
    private RemoveFavouriteClickListener removeClickListener = null;
    /**
     * Created in onCreateView; the adapter builds its own AddToCartClickListener for the row
     * buttons, so this instance is not the one attached to rows.
     */
    private AddToCartClickListener addToCartListener = null;
    /**
     * tag to hold class name.
     */
    private String logTag = "ProfilePageFragment";

    /**
     * This is the View object associated with the Fragment
     */

    private View rootView = null;
    /**
     * The inflater passed to onCreateView, kept for inflating the root layout.
     */
    LayoutInflater inflater = null;
    /**
     * Text colour the favourites tab has in the layout, read before the tab is recoloured so
     * either tab can be set back to it when the other one is selected.
     */
    int defaultTextColor = 0;
    /**
     * Position of the item being added to the cart.
     */
    private int pendingAddPosition = -1;
    /**
     * Dialog while accessing server for add to cart.
     */
    private ProgressDialog progressDialog = null;


    /**
     * This is a reference to the Messenger object instantiated in this class,
     * and passed as a sendMessage request where a reply is required.
     */
    private Messenger replyMessenger;
    /**
     * Wrapper of the web-based account page; shown by showMyAccountContent in web-view mode and
     * hidden whenever the account reply says it is unavailable.
     */
    private RelativeLayout myAccountLayout;
    /**
     * Holds the account buttons; made visible only by a successful account reply that reports the
     * account as available.
     */
    private RelativeLayout buttonsLayout;
    /**
     * This and the web view below are looked up only in setupMyAccountWebView, so they stay null
     * in native menu mode.
     */
    private ProgressBar myAccountProgressBar;
    private WebView myAccountWebView;
    /**
     * This flag is set when the wishlist sync request is sent, and resets
     * when the response is received
     */
    private boolean syncInProgress = false;

    /**
     * Shown in place of the list when the wishlist is empty and the favourites tab is active.
     */
    private RelativeLayout emptyFavouritesLayout;
    /**
     * When set, the next sync reply clicks the first add-to-cart button found in the activity's
     * views, then clears the flag.
     */
    private boolean pendingCartClick = false;
    /**
     * When not -1, AddToCartClickListener uses this position instead of the tapped row's tag and
     * resets it to -1.
     */
    private int pendingPosition = -1;
    /**
     * Index sent for removal; the removal reply uses it to animate that row out.
     */
    private int removePosition;
    /**
     * Scroll wrapper of the native account menu; shown and hidden together with
     * myAccountContainer.
     */
    private ScrollView scrollView;
    /**
     * This provides suitable currency strings
     */
    private AppDetailsProvider priceFormatter;
    /**
     * this holds whether my account tab is selected or not.
     */
    private boolean isMyAccountSelected = false;
    /**
     * this holds the instance of AppHost.
     */
    private AppHost cartHost;
    /**
     * this below line holds the favourite data.
     */
    private DataManager favouriteManager;
    /**
     * this is to manage dividers by show and hide.
     */
    private TextView dividerView;
    /*
    * this holds the image options
    */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions = null;
    /**
     * Adapter for the wishlist items
     */
    private WishListAdapter wishListAdapter = null;
    /**
     * This holds whether my account is available.
     */
    private boolean isMyAccountAvailable = true;

    /**
     * Each new instance replaces the shared static productList with an empty list.
     */
    public ProfilePageFragment() {
        productList = new ArrayList<>();
    }

    /**
     * replyMessenger has to exist before the account request at the end, because every request
     * passes it so the host can reply.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Non-cancelable, so it stays until a cart reply, the add-to-cart listener or the variant
        // dialog dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);

        // Replies from the host activity arrive through this messenger at FavouriteMessageHandler.
        replyMessenger = new Messenger(new FavouriteMessageHandler());

        // Requires the fragment to be created with an arguments bundle; a missing page_position
        // key reads as 0.
        pagePosition = getArguments().getInt("page_position");
        this.inflater = inflater;
        // The hosting activity must implement AppHost or this cast fails; it is used to refresh
        // the cart count after each cart reply.
        cartHost = (AppHost) activity;
        // Inflated with a null parent; the fragment returns this view itself at the end.
        rootView = this.inflater.inflate(R.layout.profile_page, null);
        priceFormatter = AppDetailsProvider.getInstance(activity);
        favouriteManager = DataManager.getInstance(activity);
        // Image options for the universal image loader: a placeholder for empty URIs, an error
        // image on failure, memory and disk caching, and RGB_565 bitmaps, which use two bytes per
        // pixel instead of four.
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        removeClickListener = new RemoveFavouriteClickListener();
        addToCartListener = new AddToCartClickListener();
        scrollView = (ScrollView) rootView.findViewById(R.id.profile_page_scrollview);
        // The adapter reads the wishList field, which is still null here; getItemCount treats null
        // as zero rows until reloadWishList loads the list.
        wishListAdapter = new WishListAdapter(getActivity());
        layoutManager = new LinearLayoutManager(getActivity());
        transparentView = (RelativeLayout) rootView.findViewById(R.id.product_details_transparent_view);
        favouriteList = (RecyclerView) rootView.findViewById(R.id.recyclelist_layout_favorite);
        // Nested scrolling is turned off so the list does not take part in a parent's nested
        // scroll.
        favouriteList.setNestedScrollingEnabled(false);
        favouriteList.addOnItemTouchListener(new RecyclerListListener(activity));
        favouriteList.setLayoutManager(layoutManager);
        favouriteList.setHasFixedSize(true);
        favouriteList.setAdapter(wishListAdapter);
        myAccountContainer = (LinearLayout) rootView.findViewById(R.id.layout_my_account);
        myAccountLayout = (RelativeLayout) rootView.findViewById(R.id.profile_page_my_account_RelativeLayout);
        buttonsLayout = (RelativeLayout) rootView.findViewById(R.id.layout_buttons);
        dividerView = (TextView) rootView.findViewById(R.id.txtView_divider);
        favouriteList.setVisibility(View.VISIBLE);
        emptyFavouritesLayout = (RelativeLayout) rootView.findViewById(R.id.profile_page_fav_empty_RelativeLayout);
        favouriteTab = (TextView) rootView.findViewById(R.id.txtView_Favorite);
        // Captured before the favourites tab is recoloured just below; after that call the layout
        // colour could no longer be read.
        defaultTextColor = favouriteTab.getTextColors().getDefaultColor();
        // Favourites is the tab highlighted at start.
        favouriteTab.setTextColor(getResources().getColor(R.color.title_background_color));
        favouriteTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag first lets showEmptyFavourites show the empty message if the
                // list has no items.
                isMyAccountSelected = false;
                showFavourites();
            }
        });
        myAccountTab = (TextView) rootView.findViewById(R.id.txtView_My_Account);

        // Only a host activity whose class is named MainMenuTypeThree keeps the tab strip and
        // account section; any other host sees only the favourites list.
        if (!getActivity().getClass().getSimpleName().equalsIgnoreCase("MainMenuTypeThree")) {
            myAccountTab.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            favouriteTab.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            myAccountContainer.setVisibility(View.GONE);
            myAccountLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.GONE);
        }

        myAccountTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before the account content is shown so that later empty-list handling keeps
                // the empty message hidden while the account tab is active.
                isMyAccountSelected = true;
                favouriteList.setVisibility(View.GONE);
                showMyAccountContent();
                emptyFavouritesLayout.setVisibility(View.GONE);
                myAccountTab.setTextColor(getResources().getColor(R.color.title_background_color));
                favouriteTab.setTextColor(defaultTextColor);

            }
        });

        // The account tab is either a web page or a native menu of activity shortcuts, chosen from
        // AppConfig; the show and hide methods check the same flag to pick which views to toggle.
        if (AppConfig.instance.isMyAccountWebView()) {
            this.setupMyAccountWebView();
        } else {
            this.setupMyAccountMenu();
        }

        // Asks the host with request 15 whether My Account is available; handleAccountResponse
        // applies the answer.
        sendRequest(15, null);


        return rootView;
    }

    /**
     * this below function is accessed by parent activity
     * to show particular tab related content
     *
     * @param title
     */
    public void onTabSelected(String title) {
        // Only the title Favourite, compared ignoring case, has an effect; any other title is
        // ignored.
        if (title.equalsIgnoreCase("Favourite")) {
            isMyAccountSelected = false;
            showFavourites();
        }
    }

    /**
     * this below function shows my account related content.
     */
    private void showMyAccountContent() {
        // Web-view mode shows only the web page wrapper; native mode shows the scroll view and the
        // menu container.
        if (AppConfig.instance.isMyAccountWebView()) {
            myAccountLayout.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.VISIBLE);
            myAccountContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This below function hides my account related content.
     */
    private void hideMyAccountContent() {
        if (AppConfig.instance.isMyAccountWebView()) {
            myAccountLayout.setVisibility(View.GONE);
        } else {
            myAccountContainer.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        }
    }

    /**
     * This function manages fav. products if available shows them.
     * if not shows "no favourites" message.
     */
    public void showFavourites() {
        this.favouriteList.setVisibility(View.VISIBLE);
        this.hideMyAccountContent();
        this.wishListAdapter.notifyDataSetChanged();

        // Relies on wishList having been loaded by reloadWishList, which onResume triggers through
        // syncWishList.
        if (this.wishList.size() == 0) {
            this.showEmptyFavourites();
        }

        favouriteTab.setTextColor(getResources().getColor(R.color.title_background_color));
        myAccountTab.setTextColor(defaultTextColor);
    }

    /**
     * this function updates wishlist products meta data.
     */
    private void syncWishList() {
        // The stored list is loaded first so the screen shows local data while the sync runs;
        // reloadWishList also hides the overlay, so it has to run before the overlay is shown
        // below.
        this.reloadWishList();
        boolean isSync = false;
        // Only the shopify platform syncs, and only while connected; on other platforms, or
        // offline, the local list is all that is shown.
        if (!TextUtils.isEmpty(AppConfig.instance.getPlatformName()) && AppConfig.instance.getPlatformName().equalsIgnoreCase("shopify")) {
            isSync = connectionDetector.isConnected();
        }

        if (isSync) {
            // The overlay blocks touches and syncInProgress blocks adds until the reply (what 10)
            // clears them.
            this.transparentView.setVisibility(View.VISIBLE);
            this.syncInProgress = true;
            Bundle bundle = new Bundle();
            // Tagged with R.string.list, unlike removals which use R.string.add, and carrying the
            // whole local list.
            bundle.putString("TAG", getString(R.string.list));
            bundle.putSerializable(getString(R.string.wish_list), this.wishList);
            this.sendRequest(10, bundle);
        }
    }

    /**
     * this function shows a not favourites message when user fav. products is empty.
     */
    void showEmptyFavourites() {
        // The list is hidden in both cases; the empty message appears only while the favourites
        // tab is active.
        favouriteList.setVisibility(View.GONE);
        if (isMyAccountSelected) {
            emptyFavouritesLayout.setVisibility(View.GONE);
        } else {
            emptyFavouritesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * this function used to reload fav. products, if any.
     */
    void reloadWishList() {
        // DataManager holds the stored wishlist; the adapter reads the wishList field directly, so
        // replacing the field and notifying is enough to redraw the rows.
        wishList = favouriteManager.getWishList();
        if (wishList != null && wishList.size() > 0) {
            // Recreates and rebinds the adapter if none exists; otherwise the existing one is told
            // to redraw.
            if (wishListAdapter == null) {
                wishListAdapter = new WishListAdapter(getActivity());
                favouriteList.setLayoutManager(layoutManager);
                favouriteList.setAdapter(wishListAdapter);
            } else {
                wishListAdapter.notifyDataSetChanged();
            }
            favouriteList.setVisibility(View.VISIBLE);
            emptyFavouritesLayout.setVisibility(View.GONE);
        } else {
            showEmptyFavourites();
        }
        // Hides the blocking overlay in every case, which is why syncWishList shows it only after
        // calling this.
        transparentView.setVisibility(View.GONE);
    }

    /**
     * Shows a choice between Yes and Cancel for confirming that user wishes to
     * remove the item
     *
     * @param position the position of the specific item in the wishlist
     */
    private void confirmRemoveFavourite(int position) {
        // Copied into a final local so the dialog's anonymous listener can use it.
        final int clickPosition = position;
        AlertDialog.Builder alertdialogBuilder = new AlertDialog.Builder(getActivity());
        alertdialogBuilder
                .setTitle(R.string.should_remove_item_fav)
                .setPositiveButton(getString(R.string.yes_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                ProfilePageFragment.this.removeFavourite(
                                        clickPosition, false);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; nothing is sent.
                            public void onClick(DialogInterface dialog,
                                                int id) {
                            }
                        });
        AlertDialog alertDialog = alertdialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sends the request to remove the selected item from the wish list.
     *
     * @param position index of the item to be removed
     */
    private void removeFavourite(int position, boolean skipMessage) {
        // Remembered for the reply, which animates this row out before the list is reloaded.
        this.removePosition = position;
        // Nothing is removed from the local list here; the reply handler reloads the list from
        // DataManager in its finally block.
        WishListItem listItem = this.wishList.get(position);
        Bundle bundle = new Bundle();
        // Sent as request 10 tagged with R.string.add and carrying the single product rather than
        // a list; handleWishListResponse treats replies without the wishlistUpdated key as removal
        // replies.
        bundle.putString("TAG", getString(R.string.add));
        bundle.putSerializable(getString(R.string.wish_list), listItem.getProduct());
        this.sendRequest(10, bundle);
        // The removal message is shown only when skipMessage is false. The confirm dialog passes
        // false; the add-to-cart path passes true.
        if (!skipMessage) {
            showMessage(getResources().getString(
                    R.string.item_removed_from_favourite));
        }
    }


    /**
     * Ignores replies that arrive after the fragment is detached and replies whose REQUEST_STATUS
     * is false, leaving the views as they were.
     */
    private void handleAccountResponse(Message msg) {
        try {
            if (this.isAdded()) {
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("REQUEST_STATUS")) {
                    // A reply without the availability flag counts as available.
                    isMyAccountAvailable = bundle.getBoolean(getString(R.string.is_myaccount_avail), true);
                    if (isMyAccountAvailable) {
                        buttonsLayout.setVisibility(View.VISIBLE);
                        if (AppConfig.instance.isMyAccountWebView()) {
                            // In web-view mode the reply's TAG value is the page to load; the web
                            // view stays hidden until onPageFinished shows it.
                            String urlToLoad = bundle.getString("TAG");
                            myAccountWebView.loadUrl(urlToLoad);
                        } else {
                            // In native mode the menu stays hidden here; it appears when the
                            // account tab is tapped.
                            myAccountContainer.setVisibility(View.GONE);
                            scrollView.setVisibility(View.GONE);
                        }

                        if (!getActivity().getClass().getSimpleName().equalsIgnoreCase("MainMenuTypeThree")) {
                            // only MainMenuTypeThree shows the my account section
                            myAccountContainer.setVisibility(View.GONE);
                            scrollView.setVisibility(View.GONE);
                            myAccountLayout.setVisibility(View.GONE);
                            buttonsLayout.setVisibility(View.GONE);
                        }
                    } else {
                        // An unavailable account hides every account view in both display modes.
                        myAccountLayout.setVisibility(View.GONE);
                        myAccountContainer.setVisibility(View.GONE);
                        scrollView.setVisibility(View.GONE);
                        buttonsLayout.setVisibility(View.GONE);

                    }
                }
            }
        } catch (Exception e) {
            // Failures are reported through ErrorReportTask with the app id and api key resources
            // and this class's name, and are not rethrown.
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }


    /**
     * Handles the message received in response to the wishlist
     * request, and updates the view in case of a successful request
     *
     * @param msg the message object received from the messenger object in the
     *            dispatcher Activity
     */
    private void handleWishListResponse(Message msg) {
        try {
            Bundle bundle = msg.getData();

            // Replies carrying "wishlistUpdated" are sync replies; they clear syncInProgress and
            // may fire a click that was waiting for the sync. Other replies are removal replies
            // and use removePosition.
            if (!this.isAdded() || bundle.containsKey("wishlistUpdated")) {
                this.syncInProgress = false;
                if (bundle.getBoolean("REQUEST_STATUS")) {
                    // On a successful sync the rows are redrawn; an empty result switches to the
                    // empty message instead.
                    this.wishListAdapter.notifyDataSetChanged();
                    if (this.wishList.size() == 0) {
                        this.showEmptyFavourites();
                    } else {
                        this.wishListAdapter.refreshList();
                    }
                }
                // The click goes to the first view with id btn_add_to_cart in the activity's
                // hierarchy, which the wishlist rows use for their cart buttons, and runs after
                // syncInProgress has been cleared above.
                if (pendingCartClick) {
                    pendingCartClick = false;
                    Button btnAddToCart = (Button) getActivity().findViewById(R.id.btn_add_to_cart);
                    btnAddToCart.performClick();
                }
            } else {
                if (bundle.getBoolean("REQUEST_STATUS")) {
                    // Animates the removed row using the position saved by removeFavourite; the
                    // finally block then reloads the stored list.
                    this.wishListAdapter.notifyItemRemoved(this.removePosition);
                    if (this.wishList.size() == 0) {
                        this.showEmptyFavourites();
                    } else {
                        this.wishListAdapter.refreshList();
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        } finally {
            // Whatever the outcome, the list is reloaded from DataManager and the blocking
            // overlay hidden, so the screen shows stored state even after an exception.
            this.reloadWishList();
            this.transparentView.setVisibility(View.GONE);
        }
    }

    /**
     * This function accesses parent activity message handler to send the
     * request in turn to the dispatcher in the parent activity
     *
     * @param what   int value identifying the requester
     * @param bundle Bundle object that contains information required by the
     *               request identified by the 'what' parameter
     */
    public void sendRequest(int what, Bundle bundle) {
        // Requests are dropped without notice when the fragment is detached; otherwise the host,
        // which must be a HostActivity, receives the code, the data and replyMessenger.
        if (getActivity() != null) {
            ((HostActivity) getActivity()).sendRequest(what, bundle, replyMessenger);
        }
    }

    /**
     * Handles the response to the add to cart request
     *
     * @param msg Message object containing information about response
     */
    private void handleCartResponse(Message msg) {
        try {
            if (progressDialog != null || progressDialog.isShowing())
                progressDialog.dismiss();
            // Every cart reply carries REQUEST_STATUS; a missing key reads as false.
            Bundle bundle = msg.getData();
            boolean isSuccessful = bundle.getBoolean("REQUEST_STATUS");
            // The cart count is refreshed for every reply, whether or not the add succeeded.
            cartHost.updateCartCount();
            if (bundle.containsKey("TAG")) {
                String tag = bundle.getString("TAG");

                // Only replies tagged with R.string.add are acted on beyond the count refresh.
                if (tag.equalsIgnoreCase(getString(R.string.add))) {

                    if (isSuccessful) {
                        this.wishListAdapter.refreshList();
                        if (this.wishList.size() == 0) {
                            this.showEmptyFavourites();
                        }

                        // A product added from favourites is then removed from the wishlist with
                        // no second message; a value of -1 means no row is waiting.
                        if (this.pendingAddPosition != -1) {
                            this.removeFavourite(this.pendingAddPosition, true);
                            this.pendingAddPosition = -1;
                        }

                    }

                    // The host's own result text, stored under the R.string.add key, is shown when
                    // present.
                    if (bundle.containsKey(getString(R.string.add))) {
                        showMessage(bundle.getString(getString(R.string.add)));
                    }
                    if (bundle.containsKey("REQUEST_STATUS") && !bundle.getBoolean("REQUEST_STATUS")) {
                        pendingAddPosition = -1;
                    }
                }
            }
            // Cleared after every handled reply so onResume syncs again and the next add starts
            // fresh.
            pendingAddPosition = -1;
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources().getString(R.string.app_id),
                    getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any overlay left from before the pause; a new sync below shows it again.
        transparentView.setVisibility(View.GONE);
        // No sync starts while an add to cart awaits its reply.
        if (pendingAddPosition == -1)
            syncWishList();
        // The DataManager updated flag is only reset here; the list itself is reloaded by
        // syncWishList when it runs.
        if (favouriteManager.isUpdated()) {
            favouriteManager.setUpdated(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Reads the fragment's wishList field directly, so it shows whatever list reloadWishList last
     * loaded.
     */
    public class WishListAdapter extends RecyclerView.Adapter<WishListAdapter.WishListViewHolder> {

        private final Context context;
        /**
         * Separate from the fragment's own listener; this one is attached to each row's
         * add-to-cart button.
         */
        private AddToCartClickListener addToCartListener = null;
        private ShareClickListener shareListener = null;
        private com.squareup.picasso.Picasso picasso;

        public WishListAdapter(Context context) {
            this.context = context;
            picasso = com.squareup.picasso.Picasso.with(context);
            addToCartListener = new AddToCartClickListener();
            Log.d(logTag, "WishListRecyclerDataAdapter created in constructor");
            shareListener = new ShareClickListener();
        }


        /**
         * A full redraw, used after removals and sync replies so each row is rebound with a
         * position that matches the reloaded list.
         */
        public void refreshList() {
            notifyDataSetChanged();
        }

        public class WishListViewHolder extends RecyclerView.ViewHolder {
            /**
             * The adapter position at bind time; the holder itself is stored as the item view's
             * tag.
             */
            int position;
            View itemView;
            RelativeLayout favouriteItemLayout;
            ProgressBar imageProgress;
            TextView discountedPrice;
            TextView mrpPrice;
            TextView discountPercent;
            Button addToCartButton;
            ImageView productImage;
            TextView productName;
            ImageView removeIcon;
            ImageView shareIcon;
            RelativeLayout actionLayout;

            public WishListViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                favouriteItemLayout = (RelativeLayout) itemView.findViewById(R.id.layout_favorite_item);
                imageProgress = (ProgressBar) itemView
                        .findViewById(R.id.product_grid_item_image_progressBar);
                discountedPrice = (TextView) itemView.findViewById(R.id.txt_price_discounted);
                mrpPrice = (TextView) itemView.findViewById(R.id.txt_price_mrp);
                discountPercent = (TextView) itemView.findViewById(R.id.txt_discount_percent);
                addToCartButton = (Button) itemView.findViewById(R.id.btn_add_to_cart);
                productImage = (ImageView) itemView.findViewById(R.id.imgView_product_image);
                productName = (TextView) itemView.findViewById(R.id.txtView_product_name);
                removeIcon = (ImageView) itemView.findViewById(R.id.imgView_remove_product);
                shareIcon = (ImageView) itemView.findViewById(R.id.imageview_share_icon);
                actionLayout = (RelativeLayout) itemView.findViewById(R.id.actionLayout);


            }

        }

        @Override
        public WishListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with a null parent, so layout parameters from the item layout's root are
            // not applied.
            View view = LayoutInflater.from(activity).inflate(R.layout.wishlist_item, null);
            WishListViewHolder vh = new WishListViewHolder(view);
            return vh;
        }


        @Override
        public void onBindViewHolder(final WishListViewHolder holder, int position) {
            // Each row shows only the product's first image and its first variant.
            final Product product = wishList.get(position).getProduct();

            // The remove icon is tinted with the img_remove_color resource on every bind.
            holder.removeIcon.setColorFilter(getResources().getColor(R.color.img_remove_color));

            if (product.getImages() != null && product.getImages().size() > 0) {
                ProductImage productImage = product.getImages().get(0);
                if (productImage != null) {
                    String productImageUrl = productImage.getUrl();
                    // Images are resized to the fav_item dimensions and centre-cropped; the
                    // progress bar is hidden when loading ends, and on failure the no-image
                    // drawable replaces the picture.
                    float width = getResources().getDimension(R.dimen.fav_item_width);
                    float height = getResources().getDimension(R.dimen.fav_item_height);
                    picasso.load(productImageUrl).resize((int) width, (int) height).centerCrop().into(holder.productImage,
                            new ru.truba.touchgallery.ProgressCallback(holder.imageProgress) {
                                @Override
                                public void onSuccess() {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onError() {
                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                                }
                            });
                } else {
                    // A null first image and an empty image list both fall back to the no-image
                    // drawable with the spinner hidden.
                    holder.imageProgress.setVisibility(View.GONE);
                    holder.productImage.setImageResource(R.drawable.icon_product_no_image);
                }
            } else {
                holder.imageProgress.setVisibility(View.GONE);
                holder.productImage.setImageResource(R.drawable.icon_product_no_image);
            }
            if (!TextUtils.isEmpty(product.getTitle())) {
                // Titles may hold HTML, so they are decoded rather than shown raw.
                holder.productName.setText(Html.fromHtml(product.getTitle()));
            } else {
                holder.productName.setText("");
            }
            if (product.getVariants() != null && product.getVariants().size() > 0) {
                Variant variant = product.getVariants().get(0);
                float mrp = variant.getMrp();
                float price = variant.getPrice();
                // String.valueOf on a float gives text such as 499.0, which AppDetailsProvider
                // turns into a currency string.
                holder.discountedPrice.setText(priceFormatter.formatPrice(String.valueOf(price)));
                float discount = variant.getDiscountPercent();
                // A zero or negative MRP hides the struck-through price.
                if (mrp > 0.0f) {
                    holder.mrpPrice.setVisibility(View.VISIBLE);
                    holder.mrpPrice.setText(priceFormatter.formatPrice(String.valueOf(mrp)));
                } else {
                    holder.mrpPrice.setVisibility(View.GONE);
                }
                // Discounts are shown with at most two decimals: 12.5 becomes 12.5% off and 33.333
                // becomes 33.33% off. Without a discount both the MRP and the percentage are
                // hidden, even when the MRP is positive.
                if (discount > 0.0f) {
                    DecimalFormat twoDForm = new DecimalFormat("#.##");
                    String discountPercent = twoDForm.format(discount);
                    holder.discountPercent.setVisibility(View.VISIBLE);
                    holder.discountPercent.setText(String.format("%s%% off", discountPercent));
                } else {
                    holder.mrpPrice.setVisibility(View.GONE);
                    holder.discountPercent.setVisibility(View.GONE);
                }
                // Out-of-stock products get a disabled button with the out-of-stock label and the
                // unselected tab colour.
                if (product.isOutOfStock()) {
                    holder.addToCartButton.setText(R.string.outOfStock);
                    holder.addToCartButton.setEnabled(false);
                    holder.addToCartButton.setTextColor(getResources().getColor(R.color.tab_unselection_color));
                } else {
                    holder.addToCartButton.setText(R.string.addToCart);
                    holder.addToCartButton.setEnabled(true);
                    holder.addToCartButton.setTextColor(getResources().getColor(R.color.title_background_color));
                }
                // The strike-through flag is added whenever the product has variants, whether or
                // not the MRP is visible.
                holder.mrpPrice.setPaintFlags(holder.mrpPrice.getPaintFlags() |
                        Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Positions are stored as view tags so the shared listeners can look the item up in
            // wishList.
            holder.removeIcon.setTag(position);
            holder.removeIcon.setOnClickListener(removeClickListener);
            holder.addToCartButton.setTag(position);

            // On the zepo platform the cart button is hidden and the share action row shown
            // instead; any other platform shows the cart button and hides the action row.
            if (AppConfig.instance.getPlatformName().equalsIgnoreCase("zepo")) {
                holder.addToCartButton.setVisibility(View.GONE);
                holder.actionLayout.setVisibility(View.VISIBLE);
                holder.shareIcon.setTag(position);
                holder.shareIcon.setOnClickListener(shareListener);
            } else {
                holder.addToCartButton.setVisibility(View.VISIBLE);
                holder.actionLayout.setVisibility(View.GONE);
            }

            holder.addToCartButton.setOnClickListener(addToCartListener);

            holder.favouriteItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the product page with the product under TAG and ID 0, using a slide
                    // transition.
                    Intent intent = new Intent(context, ProductDetailsActivity.class);
                    intent.putExtra("TAG", product);
                    intent.putExtra("ID", 0);
                    context.startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in,
                            R.anim.shopify_left_out);
                }
            });
            holder.position = position;
            holder.itemView.setTag(holder);
        }

        @Override
        public int getItemCount() {
            // Zero when the list is null or empty.
            return (wishList != null && wishList.size() > 0) ? wishList.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, so a holder is only reused for a row at the same
            // position.
            return position;
        }
    }

    class RemoveFavouriteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag set in onBindViewHolder; a missing or negative tag is ignored.
            Integer position = (Integer) v.getTag();
            if (position != null && position >= 0) {
                ProfilePageFragment.this.confirmRemoveFavourite(position);
            }
        }
    }

    private class ShareClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {
                // The tag set in onBindViewHolder selects the product to share.
                int pos = (int) v.getTag();
                final Product product = wishList.get(pos).getProduct();
                Spanned titleWithoutHTML;
                String partShopifyLink;

                // Title HTML is stripped through Html.fromHtml; an empty title becomes a single
                // space.
                if (!TextUtils.isEmpty(product.getTitle()))
                    titleWithoutHTML = Html.fromHtml(product.getTitle());
                else
                    titleWithoutHTML = Html.fromHtml(" ");
                // With deep links enabled the link is built from the deep-link host, the product
                // sub-URL and the product id; otherwise the product's web URL is used.
                if (AppConfig.instance != null && AppConfig.instance.isDeepLinkEnabled()) {
                    partShopifyLink = "Check out what I have found on the " + getString(R.string.app_name) + ". \nI think you will like the " + titleWithoutHTML + ".\n\n" + getString(R.string.deep_link_host) + getString(R.string.deep_link_product_suburl) + product.getId();
                } else {
                    partShopifyLink = "Check out what I have found on the " + getString(R.string.app_name) + ". \nI think you will like the " + titleWithoutHTML + ".\n\n" + product.getProductUrl();
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, partShopifyLink);
                // Shows the system chooser for plain text, then records a product share event with
                // the product id and value 1.
                startActivity(Intent.createChooser(shareIntent, "Sharing " + titleWithoutHTML + " via " + getString(R.string.app_name)));
                appUtility.trackEvent(getResources().getString(R.string.category_product),
                        getResources().getString(R.string.action_product_shared),
                        product.getId(), 1L);
            } catch (Exception e) {
                new ErrorReportTask(activity, e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key), getClass().getSimpleName()).execute();
            }
        }
    }

    private class AddToCartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The row's position is recorded first so the cart reply can remove that item from
            // favourites.
            Integer position = (Integer) v.getTag();
            pendingAddPosition = position;
            // A stored pendingPosition takes precedence over the tapped row and is used up here.
            if (pendingPosition != -1) {
                position = pendingPosition;
                pendingAddPosition = pendingPosition;
                pendingPosition = -1;
            }
            if (position != null) {
                // While a wishlist sync is in flight (syncInProgress), the add is refused and the
                // pending position cleared.
                if (syncInProgress && (syncInProgress || connectionDetector.isConnected())) {
                    pendingAddPosition = -1;
                    showMessage(getResources().getString(R.string.internet_unavailble));
                } else if (wishList.size() > position) {
                    Product product = wishList.get(position).getProduct();
                    // Built from the first variant as lines of the form option name, colon, value,
                    // pairing each variant option with the product option at the same index.
                    String optionString = "";
                    if (product.getVariants() != null && product.getVariants().size() > 0) {
                        Variant variant = product.getVariants().get(0);
                        ArrayList<ProductOption> options = product.getOptions();
                        ArrayList<ProductOption> variantOptions = variant.getOptions();
                        if (variantOptions != null && options != null && variantOptions.size() > 0
                                && options.size() > 0) {
                            optionString = "";
                            for (int i = 0; i < variantOptions.size(); i++) {
                                optionString = optionString + "\n" + options.get(i).getName() + " : " +
                                        variantOptions.get(i).getName();
                            }
                        }
                    }

                    // A variant whose text includes the default title string goes straight to the
                    // cart as one unit of variant 0; anything else needs the variant chooser.
                    if (optionString.contains(getResources().getString(R.string.default_title))) {
                        progressDialog.setTitle(getResources().getString(R.string.adding_to_cart));
                        progressDialog.setMessage(getResources().getString(R.string.please_wait_msg));
                        progressDialog.show();
                        CartItem cartItem = new CartItem();
                        cartItem.setProduct(product);
                        cartItem.setQuantity(1);
                        cartItem.setVariantIndex(0);
                        cartItem.setVariantId(product.getVariants().get(0).getId());
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG", getString(R.string.add));
                        bundle.putSerializable(getString(R.string.cart_item), cartItem);
                        // Request 9; its reply goes to handleCartResponse.
                        sendRequest(9, bundle);
                    } else {
                        if (progressDialog.isShowing())
                            progressDialog.dismiss();
                        // The chooser opens only for products with options; otherwise nothing is
                        // added and the pending position is cleared.
                        if (product.getOptions() != null && product.getOptions().size() > 0) {
                            new VariantsChooserDialog(ProfilePageFragment.this, product, position).show();
                        } else
                            pendingAddPosition = -1;
                    }
                }
            }
        }
    }

    /**
     * Lets the user pick one value per option and sends the matching variant to the cart with
     * request 9; it is opened only for products with at least one option.
     */
    private class VariantsChooserDialog extends Dialog {

        private TextView addButton;
        private TextView cancelButton;
        private LinearLayout optionsContainer;
        /**
         * One entry per product option, an empty string meaning not yet chosen; indices match the
         * options list.
         */
        private String[] selectedOptions;
        private int selectedColor;
        /**
         * True only between initSelection and the end of the first render, so the first render's
         * variant update uses the preselected index instead of a fresh lookup.
         */
        private boolean isInitialized;
        private ArrayList<ProductOption> options;
        int position = 0;
        Variant selectedVariant = null;
        /**
         * variant index based on selected options
         */
        int selectedIndex = 0;
        /**
         * The variant that goes to the cart; null after a render whose selectedIndex is -1 or past
         * the variant list.
         */
        private Variant currentVariant = null;
        private Product product = null;
        /**
         * Quantity sent with the cart item; starts at 1.
         */
        private int quantity = 1;
        ProfilePageFragment fragment;


        public VariantsChooserDialog(ProfilePageFragment fragment, Product product, int position) {
            // Built on the fragment's activity; the progress dialog and messages it uses belong to
            // the fragment.
            super(getActivity());
            this.fragment = fragment;
            this.position = position;
            this.product = product;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.variants_chooser);
            this.addButton = (TextView) this
                    .findViewById(R.id.btn_add_edited_item);
            this.cancelButton = (TextView) this
                    .findViewById(R.id.btn_cancel_edit_item);
            this.addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // A result of -1 means every needed option is chosen or no lookup applies;
                        // any other value is the index of the first option still empty.
                        int index = findMatchingVariant();
                        // A full selection that no variant has leaves currentVariant null.
                        if (index == -1 && currentVariant == null) {
                            showMessage(getResources().getString(R.string.product_not_available));
                            return;
                        }
                        // Sends selectedIndex as the variant index and currentVariant's id, then
                        // closes; pendingAddPosition stays set so the cart reply can remove the
                        // item from favourites.
                        if (index == -1) {
                            CartItem cartItem = new CartItem();
                            cartItem.setProduct(product);
                            cartItem.setQuantity(quantity);
                            cartItem.setVariantIndex(selectedIndex);
                            cartItem.setVariantId(currentVariant.getId());
                            progressDialog.setTitle(
                                    getResources().getString(R.string.adding_to_cart));
                            progressDialog.setMessage(getResources().getString(
                                    R.string.please_wait_msg));
                            progressDialog.show();
                            Bundle bundle = new Bundle();
                            bundle.putString("TAG",
                                    getString(R.string.add));
                            bundle.putSerializable(getString(R.string.cart_item),
                                    cartItem);
                            sendRequest(9, bundle);
                            cancel();
                        } else {
                            // The message names the first unchosen option, or Product when that
                            // index is past the option list.
                            String option = "Product";
                            if (options.size() > index) {
                                option = options.get(index).getName();
                            }
                            showMessage("Please Select " + option);
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        new ErrorReportTask(getActivity(), e, getResources().getString(R.string.app_id),
                                getResources().getString(R.string.api_key),
                                VariantsChooserDialog.this.getContext().getClass().getSimpleName()).execute();
                    }
                }
            });

            this.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancelling drops the pending add, which lets onResume sync again.
                    pendingAddPosition = -1;
                    cancel();
                }
            });
            optionsContainer = (LinearLayout) this.findViewById(R.id.activity_product_options_LinearLayout);
            selectedColor = getResources().getColor(R.color.title_background_color);
            // Selections are prepared before the first render, which then highlights the
            // preselected values.
            initSelection();
            renderOptions();
        }


        /**
         * Prepares empty selections and preselects the options of the current variant.
         */
        private void initSelection() {
            // With no options, selectedOptions stays null.
            options = product.getOptions();
            if (options != null) {
                selectedOptions = new String[options.size()];
                Arrays.fill(this.selectedOptions, "");
            }
            isInitialized = true;
            // selectedIndex is 0 here, so the first variant's values become the initial selection.
            if (this.selectedIndex != -1) {
                if (this.product.getVariants() != null && this.product.getVariants().size() > selectedIndex) {
                    this.currentVariant = this.product.getVariants().get(selectedIndex);
                    restoreSelection();
                }
            }
        }

        private void renderOptions() {
            ArrayList<ProductOption> optionList;
            // With option filtering on, the values of later options are narrowed to those that
            // exist together with the earlier choices.
            if (AppConfig.instance.isOptionFilteringEnabled()) {
                optionList = buildCombinedOptions();
            } else {
                optionList = this.options;
            }
            // Options are hidden when the product has exactly one option whose name equals the
            // default title, ignoring case; then no chips are drawn but the variant is still
            // resolved.
            boolean isOptionsVisible = !(optionList != null && optionList.size() == 1 && optionList.get(0).getName().equalsIgnoreCase(getResources().getString(R.string.default_title)));
            if (isOptionsVisible && optionList != null && optionList.size() > 0) {
                LayoutInflater optionInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                for (int optionindex = 0; optionindex < optionList.size(); optionindex++) {
                    ProductOption option = optionList.get(optionindex);
                    // An option with no values draws nothing but keeps its slot in
                    // selectedOptions, since indices follow the option list.
                    if (option.getValues().size() > 0) {
                        View optionView = optionInflater.inflate(R.layout.product_options_container, null);
                        FlowLayout flowLayout = (FlowLayout) optionView.findViewById(R.id.action_product_details_option_1_FlowLayout);
                        ArrayList<String> values = option.getValues();
                        TextView selectTextView = (TextView) optionView.findViewById(R.id.action_product_details_option_1_TextView);
                        // Each option gets a heading such as Select Size.
                        String message = String.format("%s%s", "Select ", option.getName());
                        selectTextView.setText(message);
                        String selectedValue = this.selectedOptions[optionindex];
                        for (int valueIndex = 0; valueIndex < values.size(); valueIndex++) {
                            View valueView = optionInflater.inflate(R.layout.product_options_layout, null);
                            TextView optionTextView = (TextView) valueView.findViewById(R.id.product_options_textView);
                            String optionValue = values.get(valueIndex);
                            // The chip for the currently chosen value gets the selected border and
                            // text colour.
                            if (optionValue.equals(selectedValue)) {
                                valueView.setBackground(getResources().getDrawable(R.drawable.selected_rectangle_border));
                                optionTextView.setTextColor(selectedColor);
                            }
                            if (!TextUtils.isEmpty(optionValue)) {
                                optionTextView.setText(Html.fromHtml(optionValue));
                            } else {
                                optionTextView.setText(" ");
                            }
                            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.top_margin_10);
                            valueView.setLayoutParams(layoutParams);
                            // The value itself is stored as the tag and read back on click.
                            valueView.setTag(optionValue);
                            int finalOptionindex = optionindex;
                            valueView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Choosing a value clears it and every later choice, then
                                    // rebuilds the whole option list. Example: with choices S and
                                    // Red, tapping M under the first option leaves M and an empty
                                    // second choice.
                                    optionsContainer.removeAllViews();
                                    for (int index = finalOptionindex; index < selectedOptions.length; index++) {
                                        selectedOptions[index] = "";
                                    }
                                    selectedOptions[finalOptionindex] = (String) view.getTag();
                                    renderOptions();
                                }
                            });
                            flowLayout.addView(valueView);
                        }
                        optionsContainer.addView(optionView);
                    }
                }
                // Skipped on the first render so updateCurrentVariant uses the preselected index;
                // later renders look up the variant for the new choices first.
                if (!isInitialized)
                    findMatchingVariant();
                isInitialized = false;
                updateCurrentVariant();
            } else if (!isOptionsVisible) {
                if (!isInitialized)
                    findMatchingVariant();
                isInitialized = false;
                updateCurrentVariant();
            }
            // Runs after every render so selectedIndex reflects the current choices; the add
            // button looks it up again before sending.
            findMatchingVariant();
        }

        private void updateCurrentVariant() {
            // An index of -1 or past the variant list leaves currentVariant null, which the add
            // button reports as not available.
            if (this.selectedIndex != -1) {
                if (this.product.getVariants() != null && this.product.getVariants().size() > selectedIndex) {
                    this.currentVariant = this.product.getVariants().get(selectedIndex);
                } else this.currentVariant = null;
            } else {
                this.currentVariant = null;
            }
            if (this.currentVariant != null) {
                float mrp = currentVariant.getMrp();
                float price = currentVariant.getPrice();
            }
        }

        /**
         * Looks up the variant matching the values selected by the user and
         * stores its position in selectedIndex.
         *
         * @return the position of the first unselected option, or -1.
         */
        private int findMatchingVariant() {
            // Choices are compared as one string: the chosen values joined with no separator,
            // against each variant's option names joined the same way, ignoring case. Example:
            // with variants (S, Red) and (S, Blue), choices S and Blue give SBlue and match the
            // second variant, so selectedIndex becomes 1; choices S and nothing give S, which
            // matches no variant, so 1 is returned.
            selectedIndex = -1;
            if (AppConfig.instance.isOptionFilteringEnabled()) {
                ArrayList<Variant> variants;
                String str = "";
                for (int i = 0; i < this.selectedOptions.length; i++) {
                    // At the first empty choice, the values chosen so far may already equal a
                    // variant with fewer options; otherwise that option's index is returned.
                    if (TextUtils.isEmpty(this.selectedOptions[i])) {
                        variants = this.product.getVariants();
                        for (int vindex = 0; vindex < variants.size(); vindex++) {
                            ArrayList<ProductOption> vOptions = variants.get(vindex).getOptions();
                            String vStr = "";
                            for (int j = 0; j < vOptions.size(); j++) {
                                vStr = vStr + vOptions.get(j).getName();
                            }
                            if (str.equalsIgnoreCase(vStr)) {
                                selectedIndex = vindex;
                                return -1;
                            }
                        }
                        return i;
                    }
                    str = str + this.selectedOptions[i];
                }
                // All options chosen: a match sets selectedIndex, and no match leaves it at -1.
                variants = this.product.getVariants();
                for (int vindex = 0; vindex < variants.size(); vindex++) {
                    ArrayList<ProductOption> vOptions = variants.get(vindex).getOptions();
                    String vStr = "";
                    for (int j = 0; j < vOptions.size(); j++) {
                        vStr = vStr + vOptions.get(j).getName();
                    }
                    if (str.equalsIgnoreCase(vStr)) {
                        selectedIndex = vindex;
                        return -1;
                    }
                }
            } else {
                // Without option filtering no lookup is made and selectedIndex stays -1.
                return -1;
            }
            return -1;
        }


        /**
         * Builds the option list, keeping only the values available for the
         * options selected so far.
         */
        private ArrayList<ProductOption> buildCombinedOptions() {
            ArrayList<ProductOption> cOptions;
            try {
                cOptions = new ArrayList<>();
                // Filtering starts only once the first option has a value; until then the full
                // option list is used.
                if (this.selectedOptions != null && this.selectedOptions.length > 0 && !TextUtils.isEmpty(this.selectedOptions[0])) {
                    if (this.product.getVariants() != null && this.product.getVariants().size() > 0) {
                        String selectedStr = this.selectedOptions[0];
                        ProductOption first = this.options.get(0);
                        // The first option keeps all its values so the user can switch it.
                        cOptions.add(first);
                        ArrayList<Variant> variants = this.product.getVariants();
                        ArrayList<Variant> filtered = new ArrayList<>();
                        // Keeps the variants whose first value equals the first choice, ignoring
                        // case.
                        for (int i = 0; i < variants.size(); i++) {
                            ArrayList<ProductOption> variantOptions = variants.get(i).getOptions();
                            if (variantOptions.size() > 0 && selectedStr.equalsIgnoreCase(variantOptions.get(0).getName())) {
                                filtered.add(variants.get(i));
                            }
                        }
                        // For option j, values come from the kept variants whose value for option
                        // j-1 equals the choice for j-1; an empty previous choice admits all.
                        // Example: variants (S, Red), (S, Blue) and (M, Red) with first choice S
                        // give the values Red and Blue, in first-seen order without duplicates.
                        String prevSelectedOption = "";
                        for (int j = 1; j < this.selectedOptions.length; j++) {
                            // A copy with the original option's name, id, position, product id and
                            // type but only the narrowed values, so the product's own options are
                            // not changed.
                            ProductOption option = new ProductOption();
                            ProductOption actualOption = this.options.get(j);
                            ArrayList<String> optionValues = new ArrayList<>();
                            option.setName(actualOption.getName());
                            option.setId(actualOption.getId());
                            option.setPosition(actualOption.getPosition());
                            option.setProductId(actualOption.getProductId());
                            option.setType(actualOption.getType());
                            for (int k = 0; k < filtered.size(); k++) {
                                ArrayList<ProductOption> variantOptions = filtered.get(k).getOptions();
                                // Variants with no value at index j are skipped.
                                if (variantOptions.size() > j) {
                                    String optionVal = variantOptions.get(j).getName();
                                    String vPrevSelectedOption = variantOptions.get(j - 1).getName();
                                    if (TextUtils.isEmpty(prevSelectedOption) || prevSelectedOption.equalsIgnoreCase(vPrevSelectedOption)) {
                                        if (!optionValues.contains(optionVal)) {
                                            optionValues.add(optionVal);
                                        }
                                    }
                                }
                            }
                            option.setValues(optionValues);
                            cOptions.add(option);
                            // The choice for this option becomes the filter for the next one.
                            prevSelectedOption = this.selectedOptions[j];
                        }
                    }
                } else {
                    cOptions = this.options;
                }
                return cOptions;
            } catch (Exception e) {
                // On any failure the error is reported and the unfiltered options are used.
                new ErrorReportTask(activity, e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        this.getClass().getSimpleName()).execute();
            }
            cOptions = this.options;
            return cOptions;
        }


        /**
         * Sets the selected options with the values that match the currently
         * selected variant.
         */
        private void restoreSelection() {
            try {
                // Copies the current variant's values into the selection, ignoring values beyond
                // the option count; without a current variant the selection stays as it was.
                if (this.currentVariant != null) {
                    ArrayList<ProductOption> vOptions = this.currentVariant.getOptions();
                    for (int i = 0; i < vOptions.size(); i++) {
                        String vOption = vOptions.get(i).getName();
                        if (this.selectedOptions.length > i) {
                            this.selectedOptions[i] = vOption;
                        }
                    }
                }
            } catch (Exception e) {
                new ErrorReportTask(activity, e, getResources().getString(R.string.app_id),
                        getResources().getString(R.string.api_key), this.getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Created without a Looper argument, so it runs on the thread that builds it in onCreateView.
     */
    @SuppressLint("HandlerLeak")
    private class FavouriteMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Routes replies by the request code they answer: 9 to the cart handler, 10 to the
            // wishlist handler and 15 to the account handler; other codes are ignored.
            switch (msg.what) {

                case 9:
                    ProfilePageFragment.this.handleCartResponse(msg);
                    break;

                case 10:
                    ProfilePageFragment.this.handleWishListResponse(msg);
                    break;

                case 15:
                    ProfilePageFragment.this.handleAccountResponse(msg);
                    break;

            }
        }
    }

    private void setupMyAccountWebView() {
        // Only the client is set here; the page URL arrives with the account reply. When a page
        // finishes loading, the spinner is hidden and the web view shown.
        myAccountProgressBar = (ProgressBar) rootView.findViewById(R.id.profile_page_my_account_progressBar);
        myAccountWebView = (WebView) rootView.findViewById(R.id.profile_page_my_account_webview);
        myAccountWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                myAccountProgressBar.setVisibility(View.GONE);
                myAccountWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupMyAccountMenu() {
        // Each of the four rows opens its own activity with an intent built from the application
        // context.
        RelativeLayout layoutMyOrders = (RelativeLayout) rootView.findViewById(R.id.layout_my_orders);
        layoutMyOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //start MyOrdersActivity
                Intent orderIntent = new Intent(view.getContext().getApplicationContext(), MyOrdersActivity.class);
                startActivity(orderIntent);
            }
        });

        RelativeLayout layoutMyCashback = (RelativeLayout) rootView.findViewById(R.id.layout_my_cashback);
        layoutMyCashback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start CashbackActivity
                Intent cashbackIntent = new Intent(view.getContext().getApplicationContext(), CashbackActivity.class);
                startActivity(cashbackIntent);
            }
        });

        RelativeLayout layoutMyAddresses = (RelativeLayout) rootView.findViewById(R.id.layout_my_addresses);
        layoutMyAddresses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start MyAddressesActivity
                Intent addressIntent = new Intent(view.getContext().getApplicationContext(), MyAddressesActivity.class);
                startActivity(addressIntent);
            }
        });

        RelativeLayout layoutMySettings = (RelativeLayout) rootView.findViewById(R.id.layout_my_settings);
        layoutMySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // start SettingsActivity
                Intent settingsIntent = new Intent(view.getContext().getApplicationContext(), SettingsActivity.class);
                startActivity(settingsIntent);
            }
        });
    }
}
