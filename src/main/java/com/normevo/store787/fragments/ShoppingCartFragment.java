/*
 * Shows the cart: stored items in a one-column RecyclerView that ends in a footer with
 * order-detail rows, the total, a coupon entry and a favorites link. Server work goes to the
 * HostActivity as numbered tasks through sendToActivity, and CartMessageHandler routes each reply
 * by the same number. Opening sends task 34, whose reply can show stored items and ask task 27 for
 * order details; resuming reloads with task 9, whose list reply brings the synced list. Placing an
 * order runs task 16, then login, address or checkout screens whose results re-sync with task 30.
 */
package com.normevo.store787.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.squareup.picasso.Picasso;
import com.normevo.store787.MainMenuTypeThree;
import com.normevo.store787.R;
import com.normevo.store787.activities.HostActivity;
import com.normevo.store787.activities.LoginActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.MyAddressesActivity;
import com.normevo.store787.activities.OrderConfirmationActivity;
import com.normevo.store787.activities.ProductDetailsActivity;
import com.normevo.store787.providers.AppDetailsProvider;
import com.normevo.store787.common.AppHost;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import plobalapps.android.baselib.BaseFragment;
import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.CheckoutInfo;
import plobalapps.android.baselib.models.OrderDetail;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.models.ProductOption;
import plobalapps.android.baselib.models.ProductImage;
import plobalapps.android.baselib.models.Variant;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CartDatabase;
import plobalapps.android.baselib.utils.ErrorReportTask;
import plobalapps.android.baselib.utils.Logger;

/*
  Shopping cart fragment displays the cart items , and order details.	
 */
public class ShoppingCartFragment extends BaseFragment {

    /**
     * Static, so one bundle is shared by every instance of this fragment: a scroll position saved
     * by one instance is restored by the next. It is overwritten in onPause, before applying a
     * coupon and before task 27 and task 9 replies are handled. It is read after showCartItems
     * sets an adapter and after each task 35 reply.
     */
    private static Bundle recyclerState;
    /**
     * Static and shared between instances. It is set to false only when a status_coupon_fail state
     * reaches updateCouponViews, and it is read only inside that same branch.
     */
    private static boolean couponErrorShown = true;
    /**
     * Read from the "page_position" argument, so the fragment must be created with an arguments
     * bundle or onCreateView throws.
     */
    private int pagePosition = -1;
    /**
     * The list the adapter draws. showCartItems reloads it from cartStore, and handleOrderResponse
     * replaces it with the server list. It stays null until the first load, and
     * updateSummaryViews, removeItem, updateQuantity and the edit dialog all index into it.
     */
    private ArrayList<CartItem> cartItems = null;
    /**
     * Server copy of the cart. When fromPlaceOrder is true, each row's quantity is checked against
     * the entry with the same item key, matched ignoring case. It starts as an empty list, and
     * restoreState turns a null value back into an empty list.
     */
    private ArrayList<CartItem> syncedCartItems;
    /**
     * Replaced by showCartItems, handleSyncList and handleOrderResponse (the last only when it is
     * null). Each new adapter makes the RecyclerView create its holders again, footer included.
     */
    private CartItemAdapter cartAdapter = null;
    private RecyclerView cartRecyclerView = null;
    private View rootView = null;
    /**
     * First inflated in onCreateView. onCreateViewHolder then points it at the footer that is
     * actually attached to the list. populateOrderDetails, updateSummaryViews and showEmptyCart
     * look up views through whatever this field holds at call time.
     */
    private View footerView = null;
    /**
     * Kept from onCreateView so populateOrderDetails can inflate one row per order detail.
     */
    private LayoutInflater layoutInflater = null;
    /**
     * One instance of each listener is shared by every row. The row's position travels in the
     * clicked view's tag, which onBindViewHolder sets.
     */
    private RemoveItemClickListener removeClickListener = null;
    private EditItemClickListener editClickListener = null;
    private PlaceOrderClickListener placeOrderClickListener = null;
    /**
     * Turns a number string into display text. Callers pass two-decimal strings built with
     * "%.02f", or String.valueOf of a float.
     */
    private AppDetailsProvider priceFormatter;
    private LinearLayout orderDetailsContainer;
    /**
     * Order-detail lines from the task 27 reply. populateOrderDetails leaves the views alone when
     * this is null and shows the empty cart when it is empty.
     */
    private ArrayList<OrderDetail> orderDetailItems;
    /**
     * The footer fields below are bound twice, in onCreateView and again in CartFooterViewHolder.
     * After that, they refer to the footer the adapter attached.
     */
    private RelativeLayout favoriteLayout;
    private RelativeLayout couponLayout;
    private RelativeLayout enterCouponLayout;
    private RelativeLayout appliedCouponLayout;
    private EditText couponInput;
    private TextView applyCouponButton;
    private TextView couponStatusText;
    private TextView appliedCouponText;
    private TextView appliedCouponTitle;
    private TextView couponSuccessText;
    private TextView couponFailureText;
    private CheckBox appliedCouponCheckbox;
    /**
     * When true, rows compare their quantity with syncedCartItems and can show stock warnings.
     * handleSyncList and the three-argument adapter constructor set it, handleOrderResponse clears
     * it, and binding a row whose variant has no inventory tracking also clears it for every row
     * bound later.
     */
    private boolean fromPlaceOrder;
    private final int defaultPageSize = 10;
    private final int defaultColumns = 2;
    /**
     * The host activity cast to AppHost. The favorites click uses it to switch tabs when the host
     * is not MainActivityContainer.
     */
    private AppHost navigator;
    /**
     * A full-size view that swallows taps while a request is running. requestCart gives it a white
     * background to hide the list during a full reload. Coupon, update and delete requests make it
     * transparent, so the list stays visible but cannot be tapped.
     */
    private RelativeLayout loadingOverlay;
    private CartDatabase cartStore;
    /**
     * Sent with every request so that replies are delivered to CartMessageHandler. The handler is
     * created in onCreateView, which runs on the main thread, so the reply methods can touch
     * views.
     */
    private Messenger replyMessenger;
    /**
     * Items returned by validation or by checkout. showUpdateCartDialogIfNeeded lists the products
     * whose validation messages are non-empty.
     */
    private ArrayList<CartItem> validateList;
    /**
     * Checkout data passed to OrderConfirmationActivity under the "add" string key. It is refilled
     * from request 300 and 302 results.
     */
    private CheckoutInfo pendingOrder;

    /**
     * The coupon fields below mirror the last tag_details reply to task 35. saveCouponState copies
     * them into savedState, and restoreState replays them onto whichever footer is current.
     */
    private boolean couponResponseReceived;
    private String couponCode;
    private String couponSuccessStatus;
    private String couponFailureStatus;
    private String couponMessage;
    private boolean couponEnabled;
    /**
     * Starts as "" because updateCouponViews switches on it, and a String switch throws on null.
     */
    private String couponStatus = "";
    /**
     * A bundle the fragment keeps for itself. It starts as the one given to onActivityCreated,
     * which is null on first creation. saveOrderState and saveCouponState create it lazily and
     * fill it. restoreState reads it whenever an adapter is built or its footer is bound.
     */
    private Bundle savedState;
    float discount = 0;
    /**
     * Recomputed from the order-detail lines by populateOrderDetails. It is shown as the total,
     * sent as payment_amount and truncated to a long for place-order tracking.
     */
    float totalAmount = 0;
    float shippingCharges = 0;
    private ProgressBar loadingProgressBar = null;
    /**
     * "" until a validation result arrives. "true" opens order confirmation. "false" makes the
     * place-order button ask for validation again, and any non-empty value sends logged-in users
     * to task 31 instead of the address screen.
     */
    private String cartValidity = "";
    /**
     * Set by requestCart and cleared when a task 9 reply comes back tagged list, or when any task
     * 9 reply arrives while the fragment is not added. While it is set, further requestCart calls
     * only log.
     */
    private boolean cartRequestPending = false;

    private final String recyclerStateKey = "recycler_state";

    /**
     * Binds the page and footer views and wires the coupon input, then registers with a
     * MainActivityContainer host. It ends by sending task 34 tagged cart; the list itself is
     * filled later by reply handlers.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedState) {
        // A ClassCastException here means the host does not implement AppHost.
        navigator = (AppHost) getActivity();
        pagePosition = getArguments().getInt("page_position");

        layoutInflater = inflater;
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        rootView = layoutInflater.inflate(R.layout.shopping_cart_page, null);

        cartRecyclerView = (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);
        // A GridLayoutManager with one span lays the rows out as a vertical list.
        cartRecyclerView.setLayoutManager(new GridLayoutManager(activity, 1));
        // Bind the controls views.
        footerView = inflater.inflate(R.layout.shopping_cart_footer, cartRecyclerView, false);

        favoriteLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_faviorite_view);
        orderDetailsContainer = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
        favoriteLayout.setOnClickListener(favoriteClickListener);
        // Starts empty, so stock comparisons made before any server list arrives loop over
        // nothing.
        syncedCartItems = new ArrayList<CartItem>();
        loadingProgressBar = (ProgressBar) rootView.findViewById(R.id.cart_progressBar);
        // Raised above its siblings, so the spinner draws on top of loadingOverlay.
        loadingProgressBar.bringToFront();

        loadingOverlay = (RelativeLayout) rootView.findViewById(R.id.product_details_transparent_view);
        // Consume touches so they do not reach the views underneath.
        loadingOverlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        // Both are singletons fetched with the activity as context.
        priceFormatter = AppDetailsProvider.getInstance(activity);
        cartStore = CartDatabase.getInstance(activity);
        // A Handler built without a Looper argument binds to the current thread's looper, which is
        // the main thread here.
        replyMessenger = new Messenger(new CartMessageHandler());
        // null until the order details (27) arrive, so the stored items show without them
        orderDetailItems = null;

        couponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_coupon_view);
        enterCouponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_enter_coupon_view);
        appliedCouponLayout = (RelativeLayout) footerView.findViewById(R.id.shopping_cart_applied_coupon_view);
        appliedCouponCheckbox = (CheckBox) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_chkbox);
        appliedCouponCheckbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unticking the applied coupon returns to the entry layout and clears the status
                // line. The coupon is removed with task 35.
                couponStatusText.setText("");
                couponStatusText.setVisibility(View.GONE);
                enterCouponLayout.setVisibility(View.VISIBLE);
                appliedCouponLayout.setVisibility(View.GONE);
                Bundle b = new Bundle();
                b.putString("TAG", getString(R.string.delete));
                sendToActivity(35, b);
            }
        });
        couponInput = (EditText) footerView.findViewById(R.id.shopping_apply_coupon_et);
        // Pressing Done with non-blank text starts the coupon flow with a login check (task 8).
        // Done is reported as handled even when the field is blank.
        couponInput.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(couponInput.getText().toString()
                            .trim())) {
                        Bundle b = new Bundle();
                        b.putString("TAG",
                                getString(R.string.is_user_loged_in));
                        sendToActivity(8, b);
                    }
                    handled = true;
                }
                return handled;
            }
        });
        couponInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // count is the number of characters that replaced the changed range. Typing "A"
                // gives 1, which shows the strong button style; a deletion gives 0, which shows
                // the light style, even if other text remains in the field.
                if (count == 0) {
                    // applyCouponButton is assigned a few lines below. This callback only runs on
                    // edits after onCreateView returns, so it is set by then.
                    applyCouponButton
                            .setBackgroundResource(R.drawable.selected_rectangle_light_border);
                    applyCouponButton.setTextColor(getResources()
                            .getColor(R.color.title_light_background));
                } else {
                    applyCouponButton
                            .setBackgroundResource(R.drawable.selected_rectangle_border);
                    applyCouponButton.setTextColor(getResources()
                            .getColor(R.color.title_background_color));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        applyCouponButton = (TextView) footerView.findViewById(R.id.shopping_apply_coupon_tv);
        applyCouponButton.setOnClickListener(applyCouponListener);
        couponStatusText = (TextView) footerView.findViewById(R.id.shopping_cart_coupon_code_status_tv);
        appliedCouponText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_tv);
        appliedCouponTitle = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_title_tv);
        couponSuccessText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_success_status_tv);
        couponFailureText = (TextView) footerView.findViewById(R.id.shopping_cart_applied_coupon_code_failed_status_tv);

        // Instantiate the listener.
        removeClickListener = new RemoveItemClickListener();
        editClickListener = new EditItemClickListener();
        placeOrderClickListener = new PlaceOrderClickListener();
        // The host's class name is compared ignoring case; only that host is told about this
        // fragment. Failures are reported with ErrorReportTask, the pattern every catch in this
        // class follows.
        try {
            if (getActivity().getClass().getSimpleName()
                    .equalsIgnoreCase("MainActivityContainer")) {
                ((MainActivityContainer) getActivity()).setCartFragment(this);
            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources()
                    .getString(R.string.app_id), getResources()
                    .getString(R.string.api_key), getClass().getSimpleName())
                    .execute();
        }
        // The task 34 reply goes to handleCartResponse. Stored items are shown only if that reply
        // contains the cart_order_details key.
        Bundle b = new Bundle();
        b.putString("TAG", getResources().getString(R.string.cart));
        sendToActivity(34, b);

        return rootView;
    }

    /**
     * Same rule as the keyboard Done action: a non-blank code first triggers the task 8 login
     * check, and handleCouponCheck then applies the code.
     */
    OnClickListener applyCouponListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(couponInput.getText().toString().trim())) {
                Bundle b = new Bundle();
                b.putString("TAG", getString(R.string.is_user_loged_in));
                sendToActivity(8, b);
            }
        }
    };

    /**
     * Outside MainActivityContainer, asks the host to switch to the favourites tab. Inside it,
     * opens a new MainActivityContainer whose feature JSON names the favorites label with
     * container id "5". JSONObject.put can throw JSONException, which the catch reports.
     */
    OnClickListener favoriteClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                if (!getActivity().getClass().getSimpleName()
                        .equalsIgnoreCase("MainActivityContainer")) {
                    navigator.performAction(getResources()
                            .getString(R.string.config_shop_profile),
                            "change_tab_to_favourite");
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put("feature_name", getString(R.string.label_favorite));
                    obj.put("container_id", "5");
                    Intent i = new Intent(getActivity().getApplicationContext(),
                            MainActivityContainer.class);
                    i.putExtra("feature_details", obj.toString());
                    startActivity(i);
                    getActivity().overridePendingTransition(
                            R.anim.shopify_right_in,
                            R.anim.shopify_left_out);
                }
            } catch (Exception e) {
                new ErrorReportTask(getActivity(), e, getResources()
                        .getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    };

    /**
     * An empty or null store shows the empty-cart layout. Otherwise a fresh adapter is built on
     * the current footerView, and that constructor replays savedState through restoreState. Order
     * details are then drawn and the saved scroll position is put back.
     */
    private void showCartItems() {
        cartItems = cartStore.getCartItems();
        if ((cartItems != null) && (cartItems.size() > 0)) {

            cartAdapter = new CartItemAdapter(footerView);
            cartRecyclerView.setAdapter(cartAdapter);
            cartRecyclerView.setVisibility(View.VISIBLE);
            populateOrderDetails();
            // Restored after setAdapter, because a new adapter resets the layout manager's
            // position.
            restoreRecyclerState();
        } else {
            // Shows the no items in cart view when cart is empty
            showEmptyCart();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here lets a later instance, or a later showCartItems, return the list to the same
        // scroll offset.
        saveRecyclerState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending tab switch aimed at the cart tab has its name cleared here; requestCart just
        // below clears the switch flag itself.
        if (MainMenuTypeThree.isTabSwitchRequested
                && MainMenuTypeThree.requestedTabName.equalsIgnoreCase(getActivity()
                .getResources().getString(R.string.config_shop_cart))) {
            MainMenuTypeThree.requestedTabName = "";
        }
        // Every resume asks for a full reload (task 9 tagged list) and for the cart state again
        // (task 34 tagged cart_order_details).
        requestCart();
        Bundle b = new Bundle();
        b.putString("TAG", getResources().getString(R.string.cart_order_details));
        sendToActivity(34, b);
    }

    /**
     * Null details leave the views untouched, and an empty list shows the empty cart. Otherwise
     * each line gets a row, and lines marked as additions add to the total while the others
     * subtract. For example, subtotal 500 added, a discount of 50 not added and shipping 0 added
     * give the rows 500.00, 50.00 and the free label, with a total of 450.00.
     */
    private void populateOrderDetails() {
        if (orderDetailItems != null) {
            if (orderDetailItems.size() == 0) {
                showEmptyCart();
            } else {
                // The container is looked up again because the adapter may have replaced
                // footerView since onCreateView ran.
                orderDetailsContainer = (LinearLayout) footerView.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);
                orderDetailsContainer.removeAllViews();
                // Reset before summing, because this runs on every footer bind and every reply.
                // Without it, totals would pile up across calls.
                totalAmount = 0;
                for (int i = 0; i < orderDetailItems.size(); i++) {
                    OrderDetail orderDetailItem = orderDetailItems.get(i);
                    View itemView = layoutInflater.inflate(R.layout.order_details_item, null);
                    TextView orderName = (TextView) itemView.findViewById(R.id.order_details_item_name_textview);
                    TextView orderValue = (TextView) itemView.findViewById(R.id.order_details_item_value_textview);
                    String name = orderDetailItem.getName();
                    float value = orderDetailItem.getValue();
                    orderName.setText(name);
                    // A shipping line is recognised by its name, compared ignoring case with the
                    // shipping_charges string. A zero value shows the free label in green instead
                    // of a price.
                    if (name.equalsIgnoreCase(getString(R.string.shipping_charges))
                            && value == 0) {
                        orderValue.setText(getString(R.string.label_free));
                        orderValue
                                .setTextColor(getResources().getColor(R.color.green));
                    } else {
                        // "%.02f" formats in the default locale with two decimals, so 12.5 becomes
                        // "12.50" before formatPrice wraps it.
                        orderValue
                                .setText(priceFormatter
                                        .formatPrice(String.format("%.02f",
                                                orderDetailItem.getValue())));
                    }
                    if (orderDetailItem.isAddition()) {
                        totalAmount = totalAmount + orderDetailItem.getValue();
                    } else {
                        totalAmount = totalAmount - orderDetailItem.getValue();
                    }
                    orderDetailsContainer.addView(itemView);
                }
                ((TextView) footerView.findViewById(R.id.txt_edit_total_value))
                        .setText(priceFormatter.formatPrice(String.format("%.02f",
                                totalAmount)));
                // The summary bar shows after the total is known, so it always displays the
                // freshly summed totalAmount.
                updateSummaryViews();
            }
        }
    }

    /**
     * Adds up item quantities rather than counting rows: rows with quantities 2 and 3 show 5
     * items. It then shows the summary, the price details and the place-order bar, and hides the
     * empty layout. cartItems must be non-null here.
     */
    private void updateSummaryViews() {
        TextView itemCountText = (TextView) rootView
                .findViewById(R.id.txtview_item_count);
        TextView itemTotalText = (TextView) rootView
                .findViewById(R.id.txtview_total);
        int itemsCount = 0;
        for (int i = 0; i < cartItems.size(); i++) {
            itemsCount = itemsCount + cartItems.get(i).getQuantity();
        }
        itemCountText.setText(String.format(
                activity.getString(R.string.msg_items_count),
                String.valueOf(itemsCount)));
        itemTotalText
                .setText(String.format(
                        activity.getString(R.string.msg_total_tems_count),
                        priceFormatter.formatPrice(String.format("%.02f", totalAmount))));

        Button placeOrderButton = (Button) rootView
                .findViewById(R.id.btn_place_order);
        placeOrderButton.setOnClickListener(placeOrderClickListener);
        ((RelativeLayout) rootView.findViewById(R.id.layout_item_rupees))
                .setVisibility(View.VISIBLE);
        cartRecyclerView.setVisibility(View.VISIBLE);
        ((RelativeLayout) footerView.findViewById(R.id.layout_price_details))
                .setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView.findViewById(R.id.layout_place_order))
                .setVisibility(View.VISIBLE);
        ((RelativeLayout) rootView
                .findViewById(R.id.shopping_cart_page_empty_RelativeLayout))
                .setVisibility(View.GONE);
    }

    /**
     * Does nothing once the fragment is detached, so a reply never arrives for that request. The
     * host must be a HostActivity. CartMessageHandler switches on msg.what using the same numbers
     * sent here.
     */
    public void sendToActivity(int taskcode, Bundle b) {
        if (getActivity() != null) {
            ((HostActivity) getActivity()).sendRequest(taskcode, b, replyMessenger);
        }
    }

    /**
     * Does nothing until a position has been saved at least once.
     */
    private void restoreRecyclerState() {
        if (recyclerState != null) {
            Parcelable state = recyclerState
                    .getParcelable(recyclerStateKey);
            cartRecyclerView.getLayoutManager().onRestoreInstanceState(state);
        }
    }

    private void saveRecyclerState() {
        // A new bundle each time, so only the latest position is kept.
        recyclerState = new Bundle();
        Parcelable state = cartRecyclerView.getLayoutManager()
                .onSaveInstanceState();
        recyclerState.putParcelable(recyclerStateKey, state);
    }

    /**
     * Reply to task 8, acted on only when it is tagged is_user_loged_in. A logged-in user with a
     * connection gets the keyboard hidden, a transparent loading overlay and applyCoupon with the
     * trimmed input. Without a connection, a message is shown. A logged-out user is sent to the
     * login screen.
     */
    private void handleCouponCheck(Message msg) {
        try {
            Bundle result = msg.getData();
            boolean requestStatus = result.getBoolean("REQUEST_STATUS");
            if (result.containsKey("TAG")) {
                if (result.getString("TAG").equalsIgnoreCase(
                        getString(R.string.is_user_loged_in))) {
                    if (result.getBoolean(getString(R.string.is_user_loged_in))) {
                        // User is logged in
                        if (connectionDetector.isConnected()) {
                            InputMethodManager imm = (InputMethodManager) activity
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    couponInput.getWindowToken(), 0);
                            loadingProgressBar.setVisibility(View.VISIBLE);
                            loadingOverlay.setVisibility(View.VISIBLE);
                            // Transparent, so the footer stays visible while taps are blocked
                            // until the task 35 reply hides it.
                            loadingOverlay.setBackgroundColor(Color.TRANSPARENT);
                            applyCoupon(couponInput.getText().toString().trim());
                        } else {
                            showMessage(getString(R.string.check_internet));
                        }
                    } else {
                        // User is not logged in.
                        Intent i = new Intent(activity, LoginActivity.class);
                        // Started through the activity, so request code 303 goes to the activity's
                        // onActivityResult; the 303 branch here applies the coupon once the login
                        // result says 10.
                        activity.startActivityForResult(i, 303);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in,
                                R.anim.shopify_left_out);
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Sends the given coupon code to be applied.
     */
    private void applyCoupon(String couponCode) {
        this.couponCode = couponCode;
        saveRecyclerState();
        Bundle b = new Bundle();
        b.putString("TAG", getString(R.string.tag_apply));
        b.putString(getString(R.string.coupon), couponCode);
        sendToActivity(35, b);
    }

    /**
     * Reply to task 35. A coupon tag only ends the loading state, with a toast on failure. A
     * tag_details tag carries the full coupon state. Coupon state is saved on every path that does
     * not throw, including when isAdded() is false.
     */
    private void handleCouponResult(Message msg) {
        try {
            if (isAdded()) {
                Bundle result = msg.getData();
                boolean isSuccess;
                isSuccess = result.getBoolean("REQUEST_STATUS");
                // Passed through to updateCouponViews, where it clears the typed and applied code
                // after a failed coupon.
                boolean removeCoupon = result.getBoolean("remove_coupon_code");
                if (result.containsKey("TAG")) {
                    String resultType = result.getString("TAG");
                    // A reply tagged coupon only ends the loading state. The visible coupon state
                    // changes when a tag_details reply arrives.
                    if (resultType.equalsIgnoreCase(getString(R.string.coupon))) {
                        loadingProgressBar.setVisibility(View.GONE);
                        loadingOverlay.setVisibility(View.GONE);
                        if (!isSuccess) {
                            showMessage(result.getString(getString(R.string.message)));
                        }
                    } else if (resultType.equalsIgnoreCase(getString(R.string.tag_details))) {
                        couponResponseReceived = isSuccess;
                        couponStatus = result.getString(getString(R.string.status));
                        String tempCouponCode = result.getString("couponCode");
                        // An empty code in the reply keeps the code this fragment already held,
                        // such as the one applyCoupon stored.
                        if (!TextUtils.isEmpty(tempCouponCode)) {
                            couponCode = tempCouponCode;
                        }
                        couponSuccessStatus = result
                                .getString("success_status");
                        couponFailureStatus = result
                                .getString("failure_status");
                        couponMessage = result.getString(getString(R.string.message));
                        // The views are repainted only if task 34 reported coupons as enabled. The
                        // fields above are stored either way, so a later restoreState can paint
                        // them.
                        if (couponEnabled) {
                            updateCouponViews(couponStatus,
                                    couponResponseReceived, couponCode,
                                    couponSuccessStatus, couponFailureStatus,
                                    couponMessage, removeCoupon);
                        }
                    }

                }
            } else {
                // Even when the fragment is not added, the loading views are hidden so they do not
                // stay up.
                loadingProgressBar.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
            }
            saveCouponState();
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * A received response shows the applied layout with its box ticked. "success" then shows the
     * success text, "partial_success" shows both texts, and any other status hides both. Without a
     * response the entry layout returns, and "status_coupon_fail" shows the message line.
     * couponStatus must be non-null for the String switches.
     */
    private void updateCouponViews(String couponStatus,
                                   boolean couponResponseReceived, String couponCode,
                                   String couponSuccessStatus, String couponFailureStatus,
                                   String couponMessage, boolean removeCoupon) {
        try {
            if (couponResponseReceived) {
                enterCouponLayout.setVisibility(View.GONE);
                appliedCouponLayout.setVisibility(View.VISIBLE);
                appliedCouponCheckbox.setChecked(true);
                // The code is written to both the applied label and the entry field, so unticking
                // the box shows the same code ready to edit.
                if (!TextUtils.isEmpty(couponCode)) {
                    appliedCouponText.setText(couponCode);
                    couponInput.setText(couponCode);
                }
                switch (couponStatus) {
                    case "success":
                        couponSuccessText.setVisibility(View.VISIBLE);
                        couponFailureText.setVisibility(View.GONE);
                        couponSuccessText.setTextColor(getResources().getColor(R.color.green));
                        couponSuccessText.setText(couponSuccessStatus);
                        break;
                    case "partial_success":
                        couponSuccessText.setVisibility(View.VISIBLE);
                        couponFailureText.setVisibility(View.VISIBLE);
                        couponSuccessText.setTextColor(getResources().getColor(R.color.green));
                        couponSuccessText.setText(couponSuccessStatus);
                        couponFailureText.setTextColor(getResources().getColor(R.color.orange_color));
                        couponFailureText.setText(couponFailureStatus);
                        break;
                    default:
                        couponSuccessText.setVisibility(View.GONE);
                        couponFailureText.setVisibility(View.GONE);
                        break;
                }

            } else {
                if (!TextUtils.isEmpty(couponCode)) {
                    appliedCouponText.setText(couponCode);
                    couponInput.setText(couponCode);
                }
                // Without an accepted response, the entry layout is shown again for another try.
                appliedCouponLayout.setVisibility(View.GONE);
                enterCouponLayout.setVisibility(View.VISIBLE);
                switch (couponStatus) {
                    case "status_coupon_fail":
                        couponStatusText.setVisibility(View.VISIBLE);
                        couponErrorShown = false;
                        // A non-empty message replaces the status text. Otherwise the line,
                        // already made visible above, keeps whatever text it last had.
                        if (!TextUtils.isEmpty(couponMessage)) {
                            couponStatusText.setText(couponMessage);
                        } else {
                            if (!couponErrorShown) {
                                couponStatusText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Set from the reply's remove_coupon_code flag; restoreState always passes
                        // false here.
                        if (removeCoupon) {
                            couponInput.setText("");
                            appliedCouponText.setText("");
                        }
                        break;
                    default:
                        break;

                }
            }
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Reply to task 34, ignored once detached. A coupon key sets couponEnabled and the coupon
     * section's visibility. A cart_order_details key shows the stored items and asks task 27 for
     * order details. The list is made visible even when the request failed.
     */
    private void handleCartResponse(Message msg) {
        if (isAdded()) {
            Bundle result;
            try {
                result = msg.getData();
                boolean isSuccess = result.getBoolean("REQUEST_STATUS");
                cartRecyclerView.setVisibility(View.VISIBLE);
                if (isSuccess) {
                    if (result
                            .containsKey(getString(R.string.coupon))) {
                        couponEnabled = result
                                .getBoolean(getString(R.string.coupon));
                        setCouponVisibility(couponEnabled);
                    }
                    if (result
                            .containsKey(getString(R.string.cart_order_details))) {
                        result.getBoolean(getString(R.string.cart_order_details));
                        // Stored items are drawn first, so the page shows content before the order
                        // details come back.
                        showCartItems();

                        // Request the sync list.
                        Bundle b = new Bundle();
                        b.putString("TAG", getResources().getString(R.string.list));
                        sendToActivity(27, b);
                    }

                }
            } catch (Exception e) {
                new ErrorReportTask(getActivity(), e, getResources()
                        .getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }

    }

    /**
     * Toggles only the outer coupon section; the entry and applied layouts inside it keep their
     * own visibility.
     */
    private void setCouponVisibility(boolean couponEnabled) {

        try {
            if (couponEnabled) {
                couponLayout.setVisibility(View.VISIBLE);
            } else {
                couponLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles a successful task 9 list reply by taking the server list as syncedCartItems.
     * fromPlaceOrder is then set and saved, and a fresh adapter is built. The rows read
     * syncedCartItems from this fragment, so the field must be assigned before the adapter is set.
     */
    @SuppressWarnings("unchecked")
    private void handleSyncList(Bundle b) {
        try {
            boolean isSuccess = b.getBoolean("REQUEST_STATUS");
            if (isSuccess) {
                if (b.containsKey("TAG")) {
                    if (b.getString("TAG").equalsIgnoreCase(
                            getString(R.string.list))) {
                        syncedCartItems = (ArrayList<CartItem>) b
                                .getSerializable(getResources().getString(
                                        R.string.list));
                        if (syncedCartItems != null) {
                            fromPlaceOrder = true;
                            // Saved before the new adapter is created, so a later restoreState
                            // replays the same list and flag.
                            saveOrderState();
                            cartAdapter = new CartItemAdapter(footerView,
                                    syncedCartItems, true);
                            cartRecyclerView.setAdapter(cartAdapter);
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Reply to task 31. The loading views are hidden first, whatever the outcome. A successful
     * reply tagged validate with cartValid "true" opens order confirmation with pendingOrder under
     * request code 302. Any other validity stores the returned list, re-syncs with task 30 and
     * lists the products that failed. A reply without a TAG throws, and the catch reports it.
     */
    private void handleValidateResponse(Message msg) {
        try {
            loadingProgressBar.setVisibility(View.GONE);
            loadingOverlay.setVisibility(View.GONE);
            Bundle result = msg.getData();
            boolean isSucess = result.getBoolean("REQUEST_STATUS");
            if (result
                    .getString("TAG")
                    .equalsIgnoreCase(getString(R.string.validate))) {
                if (isSucess) {
                    cartValidity = result
                            .getString(getString(R.string.cartValid));
                    // cartValidity stays set afterwards, and that value shapes later place-order
                    // clicks.
                    if (cartValidity.equalsIgnoreCase("true")) {
                        Intent i = new Intent(getActivity().getApplicationContext(),
                                OrderConfirmationActivity.class);
                        i.putExtra(getString(R.string.add),
                                pendingOrder);
                        startActivityForResult(i, 302);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in,
                                R.anim.shopify_left_out);
                    } else {
                        validateList = (ArrayList<CartItem>) result
                                .getSerializable(getString(R.string.list));
                        // Sync cart to server
                        Bundle b = new Bundle();
                        b.putString("TAG", getString(R.string.list));
                        b.putBoolean("send_order_details", true);
                        // The cart is re-synced with task 30; handleOrderResponse then replaces
                        // the local cart with the server list.
                        sendToActivity(30, b);
                        showUpdateCartDialogIfNeeded();
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Writes into this fragment's own savedState field, not into outState, so the bundle handed
     * over here only carries what super adds.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            saveOrderState();
            saveCouponState();
        } catch (Exception e1) {
            new ErrorReportTask(getActivity(), e1, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Stores the compare flag and the synced list so restoreState can bring both back when the
     * adapter is rebuilt.
     */
    private void saveOrderState() {
        if (savedState == null) {
            savedState = new Bundle();
        }
        savedState.putBoolean("isFromPlaceOrder", fromPlaceOrder);
        savedState.putSerializable("Synclist", syncedCartItems);
    }

    /**
     * A null savedState is created here too, so either save method can run first.
     */
    private void saveCouponState() {
        try {
            if (savedState == null) {
                savedState = new Bundle();
            }
            savedState.putString("coupon_status", couponStatus);
            savedState.putBoolean("coupon_didReceiveResponse",
                    couponResponseReceived);
            savedState.putString("coupon_couponCode", couponCode);
            savedState.putString("coupon_success_status", couponSuccessStatus);
            savedState.putString("coupon_failure_status", couponFailureStatus);
            savedState.putString("coupon_message", couponMessage);
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * The framework bundle is null on first creation. In that case restoreState does nothing, and
     * savedState stays null until a save method creates it.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        this.savedState = savedState;
        restoreState(savedState);
    }

    /**
     * Missing sync keys leave the current values, and a null sync list becomes empty so the stock
     * check can loop over it. Coupon fields are always overwritten, with null or false for missing
     * keys ("" for the status). removeCoupon is passed as false, so a restore never clears the typed code.
     */
    private void restoreState(Bundle savedState) {
        if (savedState != null) {
            try {
                if (savedState.containsKey("isFromPlaceOrder")) {
                    fromPlaceOrder = savedState
                            .getBoolean("isFromPlaceOrder");
                }
                if (savedState.containsKey("Synclist")) {
                    // Unchecked cast: the bundle holds whatever list saveOrderState stored under
                    // "Synclist".
                    syncedCartItems = (ArrayList<CartItem>) savedState
                            .getSerializable("Synclist");
                }
                if (syncedCartItems == null) {
                    syncedCartItems = new ArrayList<CartItem>();
                }
                couponStatus = savedState.getString("coupon_status", "");
                couponResponseReceived = savedState
                        .getBoolean("coupon_didReceiveResponse");
                couponCode = savedState.getString("coupon_couponCode");
                couponSuccessStatus = savedState
                        .getString("coupon_success_status");
                couponFailureStatus = savedState
                        .getString("coupon_failure_status");
                couponMessage = savedState.getString("coupon_message");
                // couponEnabled is false until a task 34 reply sets it. Until then the fields are
                // only loaded, and the next footer bind calls this method again to paint them.
                if (couponEnabled) {
                    updateCouponViews(couponStatus, couponResponseReceived,
                            couponCode, couponSuccessStatus,
                            couponFailureStatus, couponMessage, false);
                }
            } catch (Exception e) {
                new ErrorReportTask(getActivity(), e, getResources()
                        .getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Reply to task 30. A success tagged list makes the server list the cart: it is stored through
     * cartStore and drawn without stock checks, or the empty cart is shown if it has no items. A
     * failed request shows a dialog whose Try Again button sends the same task 30 request.
     */
    private void handleOrderResponse(Message msg) {
        try {
            Bundle result = msg.getData();
            boolean isSucess = result.getBoolean("REQUEST_STATUS");
            if (isSucess) {
                if (result.containsKey("TAG") && result.getString("TAG").equalsIgnoreCase(getString(R.string.list))) {
                    syncedCartItems = (ArrayList<CartItem>) result.getSerializable(getResources().getString(R.string.list));
                    // cartItems and syncedCartItems become the same list, so every row finds its
                    // own key and compares equal quantities.
                    cartItems = syncedCartItems;
                    cartStore.saveCartItems(cartItems);
                    if (syncedCartItems.size() > 0) {
                        fromPlaceOrder = false;
                        saveOrderState();
                        if (cartAdapter != null) {
                            // updateSyncList sets the list and clears fromPlaceOrder, then
                            // redraws. The summary reuses the totalAmount from the last order
                            // details.
                            cartAdapter.updateSyncList(syncedCartItems, false);
                            updateSummaryViews();
                        } else {
                            cartAdapter = new CartItemAdapter(footerView, syncedCartItems, false);
                            cartRecyclerView.setAdapter(cartAdapter);
                        }
                    } else {
                        // Shows the empty cart view when the synced cart has no items
                        showEmptyCart();
                    }
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(
                        "Your order could not be processed. Please try again.")
                        .setPositiveButton("Try Again",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        Bundle b = new Bundle();
                                        b.putString("TAG",
                                                getString(R.string.list));
                                        b.putBoolean(
                                                "send_order_details",
                                                true);
                                        sendToActivity(30, b);
                                    }
                                })
                        .setNegativeButton("Close",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                    }
                                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Reply to task 9. update and delete replies hide the loading views, then show the cart again
     * on success or a message on failure. A list reply clears cartRequestPending, takes the synced
     * list except on the platform checked below, asks task 27 for order details and hides the
     * loading views. An untagged reply just hides them.
     */
    private void handleCartActionResponse(Message msg) {
        try {
            if (isAdded()) {
                Bundle result = msg.getData();
                boolean isSuccess = result.getBoolean("REQUEST_STATUS");
                if (result.containsKey("TAG")) {
                    String resultType = result.getString("TAG");
                    if (resultType.equalsIgnoreCase(getString(R.string.update))) {
                        loadingProgressBar.setVisibility(View.GONE);
                        loadingOverlay.setVisibility(View.GONE);
                        if (isSuccess) {
                            // The size check looks at the list held before this update.
                            // showCartItems reloads from cartStore and falls back to the empty
                            // layout itself when the store is empty.
                            if (cartItems.size() == 0) {
                                showEmptyCart();
                            } else {
                                showCartItems();
                            }
                            // On success, the update key's presence shows a fixed message; on
                            // failure, the value under that key is shown instead.
                            if (result
                                    .containsKey(getString(R.string.update))) {
                                showMessage(getResources()
                                        .getString(
                                                R.string.product_update_to_cart));
                            }
                        } else {
                            if (result
                                    .containsKey(getString(R.string.update))) {
                                showMessage(result
                                        .getString(getString(R.string.update)));
                            }
                        }
                    } else if (resultType.equalsIgnoreCase(getString(R.string.delete))) {
                        if (isSuccess) {
                            if (cartItems.size() == 0) {
                                showEmptyCart();
                            } else {
                                showCartItems();
                            }
                        } else {
                            if (result
                                    .containsKey(getString(R.string.delete))) {
                                showMessage(result
                                        .getString(getString(R.string.delete)));
                            }
                        }
                        loadingProgressBar.setVisibility(View.GONE);
                        loadingOverlay.setVisibility(View.GONE);
                    } else if (resultType.equalsIgnoreCase(getString(R.string.list))) {
                        cartRequestPending = false;
                        // For the platform name checked here, ignoring case, the list reply does
                        // not replace syncedCartItems, but order details are still requested.
                        if (!AppConfig.instance.getPlatformName().equalsIgnoreCase(
                                "zepo")) {
                            handleSyncList(result);
                        }
                        Bundle b = new Bundle();
                        b.putString("TAG", getResources()
                                .getString(R.string.list));
                        sendToActivity(27, b);
                        loadingProgressBar.setVisibility(View.GONE);
                        loadingOverlay.setVisibility(View.GONE);
                    }
                } else {
                    loadingProgressBar.setVisibility(View.GONE);
                    loadingOverlay.setVisibility(View.GONE);
                }
            } else {
                // Cleared here too, so a reply that arrives while isAdded() is false cannot block later
                // reloads.
                cartRequestPending = false;
                loadingProgressBar.setVisibility(View.GONE);
                loadingOverlay.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Reply to task 27. It stores the order-detail lines and draws them, or shows the empty cart
     * when none came back. showCartItems then runs in every case. An empty list ends on the empty
     * layout through populateOrderDetails. A null list leaves the stored items showing, with the
     * summary bar still hidden.
     */
    private void handleOrderDetailsResponse(Message msg) {
        try {
            if (isAdded()) {
                Bundle result = msg.getData();
                boolean isSuccess = result.getBoolean("REQUEST_STATUS");
                if (isSuccess) {
                    String resultType = result.getString("TAG");
                    if (resultType.equalsIgnoreCase(getString(R.string.list))) {
                        orderDetailItems = (ArrayList<OrderDetail>) result
                                .getSerializable(getResources().getString(R.string.list));
                        try {
                            if (orderDetailItems != null
                                    && orderDetailItems.size() > 0) {
                                populateOrderDetails();
                            } else {
                                // Shows the empty cart view when there are no order details
                                showEmptyCart();
                            }
                            showCartItems();
                        } catch (Exception e) {
                            new ErrorReportTask(getActivity(), e, getResources()
                                    .getString(R.string.app_id),
                                    getResources().getString(R.string.api_key),
                                    getClass().getSimpleName()).execute();
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Only one full cart reload is in flight at a time. cartRequestPending is cleared by the task
     * 9 reply tagged list, or by any task 9 reply that arrives while isAdded() is false. Until then,
     * further calls are only logged.
     */
    public void requestCart() {
        // Clears any pending tab switch, so this reload counts as the switch having been handled.
        if (MainMenuTypeThree.isTabSwitchRequested) {
            MainMenuTypeThree.isTabSwitchRequested = false;
        }
        if (!cartRequestPending) {
            Logger.log("cartfrgamentdebug", "Cart Request Sent");
            cartRequestPending = true;
            // The list is hidden and the overlay turned white, so nothing stale shows until the
            // task 9 list reply hides them again.
            cartRecyclerView.setVisibility(View.GONE);
            loadingProgressBar.setVisibility(View.VISIBLE);
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.setBackgroundColor(Color.WHITE);
            Bundle b = new Bundle();
            b.putBoolean("send_order_details", true);
            b.putString("TAG", getString(R.string.list));
            sendToActivity(9, b);
        } else {
            Logger.log("cartfrgamentdebug", "Cart Request Ignored");
        }
    }

    /**
     * Reply to task 16, acted on only when its ID is get_view_type. A true TAG opens the checkout
     * container directly. Otherwise logged-in users are sent either to a task 31 re-sync, when a
     * validity result exists, or to the address screen. Users who are not logged in go to a
     * guest-capable login screen.
     */
    private void handlePlaceOrderResponse(Message msg) {
        try {
            Bundle result = msg.getData();
            boolean responseStatus = result.getBoolean("REQUEST_STATUS");
            if (responseStatus) {
                String resultType = result.getString("ID");
                if (resultType
                        .equalsIgnoreCase(getString(R.string.get_view_type))) {
                    boolean viewType = result.getBoolean("TAG");
                    if (viewType) {
                        try {
                            String callbackAction = "order_placed_payment_pending_click";
                            String orderId = "0";
                            String eventLabel = "";
                            for (int i = 0; i < cartItems.size(); i++) {
                                CartItem cartItem = cartItems.get(i);
                                String productId = cartItem.getProduct().getId();
                                float productPrice = (cartItem.getProduct().getVariants().get(cartItem.getVariantIndex())).getPrice();
                                if (productPrice <= 0) {
                                    productPrice = (cartItem.getProduct().getVariants().get(cartItem.getVariantIndex())).getMrp();
                                }

                                String formattedPrice = appUtility.formatAmount(productPrice + "");
                                int productQuantity = cartItem.getQuantity();
                                if (i == 0)
                                    eventLabel = "pId_" + productId + "_p_" + formattedPrice + "_q_" + productQuantity;
                                else {
                                    eventLabel = eventLabel + "_pId_" + productId + "_p_" + formattedPrice + "_q_" + productQuantity;
                                }
                            }
                            if (!TextUtils.isEmpty(eventLabel)) {
                                eventLabel = eventLabel + "_oId_" + orderId;
                            }
                            try {
                                // The amount is truncated, so 449.99 is reported as 449. A
                                // tracking failure is only printed, so navigation still goes
                                // ahead.
                                appUtility.trackEvent(getString(R.string.platform_place_order), getString(R.string.action_place_order),
                                        AppConfig.instance.getStoreId() + "_" + appUtility.getUserId(),
                                        (long) totalAmount, callbackAction);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Opens the checkout feature (container id "1") with the float total
                            // as payment_amount and order id "0".
                            JSONObject obj = new JSONObject();
                            obj.put("feature_name", "Checkout");
                            obj.put("container_id", "1");
                            Intent i = new Intent(getActivity().getApplicationContext(), MainActivityContainer.class);
                            i.putExtra("feature_details", obj.toString());
                            i.putExtra("payment_amount", totalAmount);
                            i.putExtra("orderId", orderId);
                            getActivity().startActivity(i);
                            getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        } catch (Exception e) {
                            new ErrorReportTask(getActivity(), e, getResources()
                                    .getString(R.string.app_id),
                                    getResources().getString(R.string.api_key),
                                    getClass().getSimpleName()).execute();
                        }
                    } else {
                        // A reply without the login key counts as not logged in.
                        boolean isUserLoggedIn = result
                                .containsKey(getString(R.string.is_user_loged_in))
                                ? result.getBoolean(getString(R.string.is_user_loged_in))
                                : false;
                        if (isUserLoggedIn) {
                            // cartValidity is set only by a validation reply or a request 300
                            // result. Once either has happened, placing an order re-syncs through
                            // task 31 instead of reopening the address screen.
                            if (!TextUtils.isEmpty(cartValidity)) {
                                loadingProgressBar.setVisibility(View.VISIBLE);
                                loadingOverlay.setVisibility(View.VISIBLE);
                                loadingOverlay
                                        .setBackgroundColor(Color.TRANSPARENT);
                                /**
                                 * Sync the cart to the server and add the
                                 * order
                                 */
                                Bundle b = new Bundle();
                                b.putString("TAG", getString(R.string.list));
                                b.putBoolean("send_order_details", true);
                                sendToActivity(31, b);
                            } else {

                                String callbackAction = "order_placed_payment_pending_click";
                                String orderId = "0";
                                String eventLabel = "";
                                for (int i = 0; i < cartItems.size(); i++) {
                                    CartItem cartItem = cartItems.get(i);
                                    String productId = cartItem.getProduct().getId();
                                    float productPrice = (cartItem.getProduct().getVariants().get(cartItem.getVariantIndex())).getPrice();
                                    if (productPrice <= 0) {
                                        productPrice = (cartItem.getProduct().getVariants().get(cartItem.getVariantIndex())).getMrp();
                                    }

                                    String formattedPrice = appUtility.formatAmount(productPrice + "");
                                    int productQuantity = cartItem.getQuantity();
                                    if (i == 0)
                                        eventLabel = "pId_" + productId + "_p_" + formattedPrice + "_q_" + productQuantity;
                                    else {
                                        eventLabel = eventLabel + "_pId_" + productId + "_p_" + formattedPrice + "_q_" + productQuantity;
                                    }
                                }
                                if (!TextUtils.isEmpty(eventLabel)) {
                                    eventLabel = eventLabel + "_oId_" + orderId;
                                }
                                try {
                                    appUtility.trackEvent(getString(R.string.platform_place_order), getString(R.string.action_place_order),
                                            AppConfig.instance.getStoreId() + "_" + appUtility.getUserId(),
                                            (long) totalAmount, callbackAction);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Started from the fragment with request code 300; the result
                                // comes back in onActivityResult, which can carry a cartValid
                                // extra.
                                Intent intent = new Intent(activity,
                                        MyAddressesActivity.class);
                                startActivityForResult(intent, 300);
                                getActivity().overridePendingTransition(
                                        R.anim.shopify_right_in,
                                        R.anim.shopify_left_out);
                            }
                        } else {
                            // Marks the login as coming from place order and allows guest login;
                            // request code 201.
                            Intent i = new Intent(activity, LoginActivity.class);
                            i.putExtra("isFromPlaceOrder", true);
                            i.putExtra("is_guest_login", true);
                            startActivityForResult(i, 201);
                            getActivity().overridePendingTransition(R.anim.shopify_right_in,
                                    R.anim.shopify_left_out);
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Handles login, address and confirmation results. Request 303 with login 10 applies the typed
     * coupon. Request 300 with cartValid "false" takes the validate list and checkout data,
     * re-syncs with task 30 and resets the coupon entry. Request 302 takes the order data and the
     * stored checkout items, then does the same. Other request codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 201) {
                if (data != null
                        && data.getIntExtra("login",
                        0) == 10) {

                }
            } else if (requestCode == 303) {
                if (data != null
                        && data.getIntExtra("login",
                        0) == 10) {
                    applyCoupon(couponInput.getText().toString().trim());
                }
            } else if (requestCode == 300) {
                if (data != null
                        && data.hasExtra(getString(R.string.cartValid))) {
                    cartValidity = data
                            .getStringExtra(getString(R.string.cartValid));
                    /**
                     * If the cart sync failed , sync the same to server and
                     * update ui ( Cart)
                     */
                    if (cartValidity.equalsIgnoreCase("false")) {

                        // The validate list and the checkout info both come from the result's
                        // extras bundle.
                        Bundle extraBundle = data.getExtras();
                        validateList = (ArrayList<CartItem>) extraBundle
                                .getSerializable(getString(R.string.validate_list));

                        CartDatabase db = CartDatabase.getInstance(activity);
                        // Stored checkout items are cleared so a later 302 result does not pick up
                        // this validation's items.
                        db.setCheckoutItems(null);

                        pendingOrder = (CheckoutInfo) extraBundle
                                .getSerializable(getString(R.string.add));

                        // Sync cart to server
                        Bundle b = new Bundle();
                        b.putString("TAG", getString(R.string.list));
                        b.putBoolean("send_order_details", true);
                        sendToActivity(30, b);

                        showUpdateCartDialogIfNeeded();

                        // The coupon section returns to an empty entry field. The coupon fields
                        // held in savedState are left unchanged.
                        enterCouponLayout.setVisibility(View.VISIBLE);
                        appliedCouponLayout.setVisibility(View.GONE);
                        couponInput.setText("");
                        appliedCouponText.setText("");
                    }
                }
            } else if (requestCode == 302) {
                if (data != null) {
                    pendingOrder = (CheckoutInfo) data
                            .getSerializableExtra(getString(R.string.add));
                } else {
                    // The static pending checkout is used once and then cleared, so a later result
                    // without data does not reuse it.
                    CheckoutInfo order = CartDatabase.getPendingCheckout();
                    if (order != null) {
                        pendingOrder = order;
                        CartDatabase.setPendingCheckout(null);
                    }
                }
                CartDatabase db = CartDatabase.getInstance(activity);
                // The stored checkout items are read once and cleared. A null list skips the
                // dialog below.
                validateList = db.getCheckoutItems();
                db.setCheckoutItems(null);

                // Sync cart to server
                Bundle b = new Bundle();
                b.putString("TAG", getString(R.string.list));
                b.putBoolean("send_order_details", true);
                sendToActivity(30, b);

                showUpdateCartDialogIfNeeded();

                enterCouponLayout.setVisibility(View.VISIBLE);
                appliedCouponLayout.setVisibility(View.GONE);
                couponInput.setText("");
                appliedCouponText.setText("");
            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    /**
     * Keeps only products with at least one validation message. For example, three items of which
     * one carries two messages give a dialog with one product and two message rows. Nothing is
     * shown when no product has messages.
     */
    private void showUpdateCartDialogIfNeeded() {
        if ((validateList != null) && (validateList.size() > 0)) {
            ArrayList<Product> invalidatedItems = new ArrayList<Product>();
            for (int index = 0; index < validateList.size(); index++) {
                CartItem validateListItem = validateList
                        .get(index);
                Product invalidItem = validateListItem.getProduct();
                if ((invalidItem.getValidationMessages() != null)
                        && (invalidItem.getValidationMessages().size() > 0)) {
                    invalidatedItems.add(invalidItem);
                }
            }
            if (invalidatedItems.size() > 0) {
                showUpdatedItemsDialog(invalidatedItems);
            }
        }
    }

    /**
     * Shows the no items in cart view
     */
    void showEmptyCart() {
        ((RelativeLayout) rootView.findViewById(R.id.layout_item_rupees)).setVisibility(View.GONE);

        if (cartRecyclerView != null) {
            cartRecyclerView = (RecyclerView) rootView.findViewById(R.id.layout_shopping_cart_items);
        }
        cartRecyclerView.setVisibility(View.GONE);
        ((RelativeLayout) footerView.findViewById(R.id.layout_price_details)).setVisibility(View.GONE);
        ((RelativeLayout) rootView.findViewById(R.id.layout_place_order)).setVisibility(View.GONE);
        ((RelativeLayout) rootView.findViewById(R.id.shopping_cart_page_empty_RelativeLayout)).setVisibility(View.VISIBLE);
    }

    /**
     * Removes the cart item at the given position.
     */
    public void removeItem(int adapterPosition) {
        try {
            CartItem cartItem = cartItems.get(adapterPosition);
            loadingProgressBar.setVisibility(View.VISIBLE);
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.setBackgroundColor(Color.TRANSPARENT);
            Bundle b = new Bundle();
            b.putBoolean("send_order_details", true);
            b.putString("TAG", getString(R.string.delete));
            b.putSerializable(getString(R.string.cart_item), cartItem);
            sendToActivity(9, b);
        } catch (Exception e) {
            new ErrorReportTask(getActivity(), e, getResources()
                    .getString(R.string.app_id),
                    getResources().getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    class RemoveItemClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag holds the row position written in onBindViewHolder; a view without a tag is
            // ignored.
            Integer restoredPosition = (Integer) view.getTag();
            if (restoredPosition != null) {
                // Ask confirmation and remove it.
                confirmRemoveItem(restoredPosition);
            }
        }
    }

    class PlaceOrderClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            // A cart that last failed validation is validated again instead of asking the host for
            // the place-order view type.
            if (cartValidity.equalsIgnoreCase("false")) {
                requestValidation();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("ID", getString(R.string.get_view_type));
                sendToActivity(16, bundle);
            }
        }
    }

    class EditItemClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            Integer restoredPosition = (Integer) view.getTag();
            // Negative or missing positions are ignored, because the dialog indexes cartItems with
            // this value.
            if (restoredPosition != null && restoredPosition >= 0) {
                EditCartItemDialog editDialog = new EditCartItemDialog(
                        ShoppingCartFragment.this, restoredPosition);
                editDialog.show();
            }
        }
    }

    /**
     * Removal only happens after the user confirms; Cancel just closes the dialog.
     */
    private void confirmRemoveItem(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.should_remove_item_cart)
                .setPositiveButton(getString(R.string.yes_button),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                removeItem(position);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        });
        builder.create().show();
    }

    /**
     * The dialog cannot be cancelled with back or outside taps; only its button closes it.
     */
    private void showUpdatedItemsDialog(ArrayList<Product> invalidItems) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_update_cart);
        dialog.setCancelable(false);
        TextView headerText = (TextView) dialog.findViewById(R.id.header_msg_textview);
        ListView invalidItemsListView = (ListView) dialog.findViewById(R.id.updatecart_listview);
        Button dialogButton = (Button) dialog
                .findViewById(R.id.header_msg_Button);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        UpdateCartAdapter adapter = new UpdateCartAdapter(invalidItems);
        invalidItemsListView.setAdapter(adapter);
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Tagged validate, so the reply takes the validation branch of handleValidateResponse.
     */
    private void requestValidation() {
        Bundle b = new Bundle();
        b.putString("TAG", getString(R.string.validate));
        b.putBoolean("send_order_details", true);
        sendToActivity(31, b);
    }

    /**
     * Sends task 9 tagged update, with the new quantity under "ID" and the current item
     * serialized. The reply hides the loading views and redraws from the store.
     */
    public void updateQuantity(int position, int qty) {
        CartItem itemInfo = cartItems.get(position);
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingOverlay.setBackgroundColor(Color.TRANSPARENT);
        Bundle b = new Bundle();
        b.putString("TAG", getString(R.string.update));
        b.putInt("ID", qty);
        b.putBoolean("send_order_details", true);
        b.putSerializable(getString(R.string.cart_item), itemInfo);
        sendToActivity(9, b);
    }

    /**
     * Looks up each row view once per holder. Both icons get the remove color tint at creation, so
     * rebinding does not repeat it.
     */
    public class CartItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout imageContainer;
        ImageView productImage;
        TextView productName;
        ProgressBar productImageProgress;
        RelativeLayout shippingLayout;
        TextView shippingValue;
        TextView variantOption1;
        TextView variantOption2;
        TextView variantOption3;
        TextView quantityValue;
        TextView discountedPrice;
        TextView mrpPrice;
        TextView discountPercent;
        ImageView removeIcon;
        TextView removeText;
        ImageView editIcon;
        TextView editText;
        TextView availabilityText;

        public CartItemViewHolder(View v) {
            super(v);
            imageContainer = (RelativeLayout) v.findViewById(R.id.layout_user_image);
            shippingLayout = (RelativeLayout) v
                    .findViewById(R.id.shipping_charges_shopping_cart_relative_layout);
            productImage = (ImageView) v
                    .findViewById(R.id.imgView_product_image);
            productName = (TextView) v
                    .findViewById(R.id.txtview_product_name);
            productImageProgress = (ProgressBar) v
                    .findViewById(R.id.imgView_product_image_pb);
            shippingValue = (TextView) v
                    .findViewById(R.id.shipping_charges_shopping_cart_value_textview);
            variantOption1 = (TextView) v
                    .findViewById(R.id.shopping_cart_item_variant_option_1);
            variantOption2 = (TextView) v
                    .findViewById(R.id.shopping_cart_item_variant_option_2);
            variantOption3 = (TextView) v
                    .findViewById(R.id.shopping_cart_item_variant_option_3);
            quantityValue = (TextView) v
                    .findViewById(R.id.txt_item_qty_value);
            discountedPrice = (TextView) v
                    .findViewById(R.id.txt_price_discounted);
            mrpPrice = (TextView) v.findViewById(R.id.txt_price_mrp);
            discountPercent = (TextView) v.findViewById(R.id.txt_discount_percent);
            removeIcon = (ImageView) v.findViewById(R.id.img_remove_item);
            removeIcon.setColorFilter(getResources().getColor(R.color.img_remove_color));
            removeText = (TextView) v.findViewById(R.id.txt_remove_item);
            editIcon = (ImageView) v.findViewById(R.id.img_edit_item);
            editIcon.setColorFilter(getResources().getColor(R.color.img_remove_color));
            editText = (TextView) v.findViewById(R.id.txt_edit_item);
            availabilityText = (TextView) v
                    .findViewById(R.id.item_availability_textview);
        }
    }

    /**
     * Positions 0 to n-1 are cart rows and position n is the footer, where n is cartItems.size().
     * getItemCount is 0 for a null or empty cart, so no footer is drawn then.
     */
    private class CartItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int itemViewType = 1;
        private Picasso imageLoader;
        private View footerView;


        CartItemAdapter(View _footerView) {
            super();
            footerView = _footerView;
            imageLoader = Picasso.with(getContext());
            // Replays the saved coupon and sync state, so coupon fields loaded from the bundle are
            // in place before the footer binds.
            restoreState(savedState);
        }

        /**
         * Rows read syncedCartItems from the fragment, which handleSyncList and
         * handleOrderResponse set before calling this. Only the flag is copied into the fragment
         * here.
         */
        public CartItemAdapter(View _footerView, ArrayList<CartItem> _synclist, boolean isFromPlaceOrder) {
            super();
            footerView = _footerView;
            fromPlaceOrder = isFromPlaceOrder;
            imageLoader = Picasso.with(getContext());
        }

        /**
         * Replaces the fragment's list and flag, then redraws every position, footer included.
         */
        public void updateSyncList(ArrayList<CartItem> synclist, boolean isFromPlaceOrder) {

            syncedCartItems = synclist;
            fromPlaceOrder = isFromPlaceOrder;
            notifyDataSetChanged();
        }

        /**
         * The footer is the position just past the last item: with 3 items, position 3 is type 2
         * and positions 0 to 2 are type 1. With a null cartItems the footer position works out to
         * -1, so every position is a row.
         */
        @Override
        public int getItemViewType(int position) {
            int lastItemPosition = 0;
            if (cartItems != null) {
                lastItemPosition = cartItems.size() + 1;
            }
            lastItemPosition--;

            if (position == lastItemPosition) {
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public int getItemCount() {
            int numItems = 0;
            if ((cartItems != null) && (cartItems.size() > 0)) {
                // added +1 for footer count
                numItems = cartItems.size() + 1;
            }
            return numItems;
        }

        /**
         * Type 1 inflates a cart row. Type 2 makes the footer. Any other type returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 1:
                    // Inflated without a parent, so the row's root layout params are not taken
                    // from the RecyclerView.
                    view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.shopping_cart_item, null);
                    holder = new CartItemViewHolder(view);
                    break;
                case 2:
                    // The footer is inflated again here and the fragment's footerView is pointed
                    // at it. populateOrderDetails, showEmptyCart and the coupon code then find
                    // their views in the footer that is actually attached to the list, not the one
                    // inflated in onCreateView.
                    footerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_cart_footer, cartRecyclerView, false);
                    ShoppingCartFragment.this.footerView = footerView;
                    // CartFooterViewHolder binds every footer and coupon field again to the new
                    // views. The bindings made in onCreateView only apply until this runs.
                    holder = new CartFooterViewHolder(footerView);
                    break;
                default:
                    break;
            }
            return holder;
        }

        /**
         * Type 1 rows fill the image, title, quantity state, options, prices, shipping and click
         * targets from cartItems at the same position. Type 2 redraws the footer from the
         * fragment's state.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 1:
                    try {
                        // Grab the layout holder for item
                        final CartItemViewHolder cartItemHolder = (CartItemViewHolder) holder;
                        // Fill view. For values from cartItems array list.
                        final CartItem cartItem = cartItems.get(position);
                        final Product product = cartItem.getProduct();
                        if ((product.getImages() != null)
                                && (product.getImages().size() > 0)) {
                            // Grab first thumb nail.
                            ProductImage productImage = product.getImages().get(0);
                            if ((productImage != null)
                                    && (!TextUtils.isEmpty(productImage.getUrl()))) {
                                try {
                                    // Load and display the image.
                                    imageLoader
                                            .load(productImage.getUrl())
                                            .resize((int) getResources()
                                                    .getDimension(
                                                            R.dimen.product_listitem_width),
                                                    (int) getResources()
                                                            .getDimension(
                                                                    R.dimen.product_listitem_height))
                                            .centerCrop()
                                            .into(cartItemHolder.productImage,
                                                    new ru.truba.touchgallery.ProgressCallback(
                                                            cartItemHolder.productImageProgress) {

                                                        @Override
                                                        public void onSuccess() {

                                                            if (progressBar != null) {
                                                                // Hide the progress bar once loading ends.
                                                                progressBar.setVisibility(View.GONE);
                                                            }
                                                        }

                                                        @Override
                                                        public void onError() {

                                                            if (progressBar != null) {
                                                                // Hide the progress bar once loading ends.
                                                                progressBar.setVisibility(View.GONE);
                                                            }
                                                            cartItemHolder.productImage
                                                                    .setImageResource(R.drawable.icon_product_no_image);
                                                        }
                                                    });
                                } catch (Exception e) {
                                    new ErrorReportTask(getActivity(), e, getResources()
                                            .getString(R.string.app_id),
                                            getResources().getString(R.string.api_key),
                                            getClass().getSimpleName())
                                            .execute();
                                }
                            } else {
                                // No proper thumbnail hence removing progress
                                // bar which is visible by default.
                                cartItemHolder.productImageProgress
                                        .setVisibility(View.GONE);
                                // If no thumbnail add one icon as filler.
                                cartItemHolder.productImage
                                        .setImageResource(R.drawable.icon_product_no_image);
                            }
                        } else {
                            // No proper thumbnail hence removing progress bar
                            // which is visible by default.
                            // If no thumbnail add one icon as filler.
                            cartItemHolder.productImage
                                    .setImageResource(R.drawable.icon_product_no_image);
                            cartItemHolder.productImageProgress
                                    .setVisibility(View.GONE);
                        }


                        if (!TextUtils.isEmpty(product.getTitle())) {
                            // Titles may contain HTML markup, so they are rendered with
                            // Html.fromHtml.
                            cartItemHolder.productName.setText(Html.fromHtml(
                                    product.getTitle()));
                        } else {
                            cartItemHolder.productName.setText("");
                        }


                        // An untracked variant clears the shared fromPlaceOrder field. From this
                        // row on, every row bound shows a plain quantity until fromPlaceOrder is
                        // set again. getVariantIndex must be a valid index into the variants.
                        if ((product.getVariants() != null)
                                && (product.getVariants().size() > 0)
                                && (!product.getVariants().get(cartItem.getVariantIndex()).isInventoryTracked())
                                && (fromPlaceOrder)) {
                            fromPlaceOrder = false;
                        }
                        // Looks up the synced entry with the same item key, ignoring case, to
                        // compare this row's quantity against what the server returned.
                        if (fromPlaceOrder) {
                            int syncedIndex = -1;
                            boolean isPresent = false;
                            String tempkey = cartItem.getItemKey();
                            if (syncedCartItems != null) {
                                for (int i = 0; i < syncedCartItems.size(); i++) {
                                    if (tempkey
                                            .equalsIgnoreCase(syncedCartItems.get(
                                                    i).getItemKey())) {
                                        syncedIndex = i;
                                        isPresent = true;
                                        break;
                                    }
                                }
                            }

                            if (isPresent) {
                                int stockQuantity = -1;
                                if (syncedIndex != -1) {
                                    stockQuantity = syncedCartItems.get(
                                            syncedIndex).getQuantity();
                                }
                                // A cart quantity above the synced one is struck through, and the
                                // available count shows in orange. For example, 5 in the cart
                                // against 3 synced shows "only 3", while 2 against 3 shows a plain
                                // quantity. Editing stays enabled either way.
                                if (cartItem.getQuantity() > stockQuantity) {
                                    cartItemHolder.quantityValue.setText(String
                                            .format(activity
                                                            .getString(R.string.msg_quantity),
                                                    String.valueOf(cartItem
                                                            .getQuantity())));
                                    cartItemHolder.quantityValue
                                            .setPaintFlags(cartItemHolder.mrpPrice
                                                    .getPaintFlags()
                                                    | Paint.STRIKE_THRU_TEXT_FLAG);

                                    // /Show/hide availability label here
                                    cartItemHolder.availabilityText
                                            .setVisibility(View.VISIBLE);
                                    cartItemHolder.availabilityText.setText(String
                                            .format(activity
                                                            .getString(R.string.msg_only_product_available),
                                                    stockQuantity));
                                    cartItemHolder.availabilityText
                                            .setTextColor(getResources().getColor(R.color.orange_color));
                                    cartItemHolder.editIcon.setEnabled(true);
                                    cartItemHolder.editIcon.setClickable(true);
                                    cartItemHolder.editText.setEnabled(true);
                                    cartItemHolder.editText.setClickable(true);

                                } else {
                                    cartItemHolder.quantityValue.setText(String
                                            .format(getString(R.string.msg_quantity),
                                                    String.valueOf(cartItem
                                                            .getQuantity())));

                                    // /Show/hide availability label here
                                    cartItemHolder.availabilityText
                                            .setVisibility(View.GONE);
                                    cartItemHolder.quantityValue
                                            .setPaintFlags(cartItemHolder.quantityValue
                                                    .getPaintFlags()
                                                    & ~Paint.STRIKE_THRU_TEXT_FLAG);

                                    cartItemHolder.editIcon.setEnabled(true);
                                    cartItemHolder.editIcon.setClickable(true);
                                    cartItemHolder.editText.setEnabled(true);
                                    cartItemHolder.editText.setClickable(true);

                                }
                            } else {
                                // An item missing from the synced list is struck through and
                                // marked out of stock. Its edit controls are disabled, so its
                                // quantity cannot be changed.
                                cartItemHolder.quantityValue.setText(String
                                        .format(getString(R.string.msg_quantity),
                                                String.valueOf(cartItem.getQuantity())));
                                cartItemHolder.quantityValue
                                        .setPaintFlags(cartItemHolder.mrpPrice
                                                .getPaintFlags()
                                                | Paint.STRIKE_THRU_TEXT_FLAG);

                                // /Show/hide availability label here
                                cartItemHolder.availabilityText
                                        .setVisibility(View.VISIBLE);
                                cartItemHolder.availabilityText
                                        .setText(R.string.msg_out_of_stock);
                                // For to avoid saving
                                cartItem.setOutOfStock(true);

                                // For Product Out of Stock
                                cartItemHolder.editIcon.setEnabled(false);
                                cartItemHolder.editIcon.setClickable(false);
                                cartItemHolder.editText.setEnabled(false);
                                cartItemHolder.editText.setClickable(false);

                                cartItemHolder.availabilityText
                                        .setTextColor(getResources().getColor(R.color.product_discount_color));

                            }
                        } else {
                            cartItemHolder.quantityValue.setText(String
                                    .format(getString(R.string.msg_quantity),
                                            String.valueOf(cartItem.getQuantity())));

                            // /Show/hide availability label here
                            cartItemHolder.availabilityText
                                    .setVisibility(View.GONE);
                            cartItemHolder.quantityValue
                                    .setPaintFlags(cartItemHolder.quantityValue
                                            .getPaintFlags()
                                            & ~Paint.STRIKE_THRU_TEXT_FLAG);
                            cartItemHolder.editIcon.setEnabled(true);
                            cartItemHolder.editIcon.setClickable(true);
                            cartItemHolder.editText.setEnabled(true);
                            cartItemHolder.editText.setClickable(true);

                        }

                        // Option names are joined with " / ", skipping any that contain the
                        // default_title string. For example, Red and Large give "Red / Large".
                        // Only the first option view is used.
                        if ((product.getVariants() != null)
                                && (product.getVariants().size() > 0)) {
                            Variant variant = product
                                    .getVariants().get(cartItem.getVariantIndex());
                            String options1AndValue = "";
                            ArrayList<ProductOption> productFeatures = variant.getOptions();
                            for (int i = 0; i < productFeatures.size(); i++) {
                                String tempFeatureOptionName = productFeatures
                                        .get(i).getName();
                                if (!tempFeatureOptionName
                                        .contains(getResources().getString(
                                                R.string.default_title))) {
                                    options1AndValue = options1AndValue
                                            + tempFeatureOptionName;
                                    if (i < productFeatures.size() - 1) {
                                        options1AndValue = options1AndValue + " / ";
                                    }
                                }
                            }
                            if (!TextUtils.isEmpty(options1AndValue)) {
                                cartItemHolder.variantOption1
                                        .setVisibility(View.VISIBLE);
                                cartItemHolder.variantOption1.setText(Html.fromHtml(options1AndValue));
                            } else {
                                cartItemHolder.variantOption1
                                        .setVisibility(View.GONE);
                            }

                            float originalPrice = variant
                                    .getMrp();
                            float sellingPrice = variant
                                    .getPrice();
                            // The MRP shows only when positive. A discount percent shows only when
                            // the MRP is non-zero and the percent is above 0; otherwise the MRP is
                            // hidden too. "#.##" prints 20.0 as "20" and 12.5 as "12.5".
                            if (originalPrice > 0.0) {
                                cartItemHolder.mrpPrice
                                        .setVisibility(View.VISIBLE);
                                cartItemHolder.mrpPrice
                                        .setText(priceFormatter
                                                .formatPrice(String
                                                        .valueOf(originalPrice)));
                            } else {
                                cartItemHolder.mrpPrice.setVisibility(View.GONE);
                            }
                            cartItemHolder.discountedPrice.setText(priceFormatter
                                    .formatPrice(String.valueOf(sellingPrice)));
                            float discountPercent = 0;
                            if (originalPrice != 0) {
                                discountPercent = variant.getDiscountPercent();
                            }

                            if (discountPercent > 0) {
                                DecimalFormat twoDForm = new DecimalFormat("#.##");
                                String discountValue = twoDForm.format(discountPercent);
                                cartItemHolder.discountPercent
                                        .setVisibility(View.VISIBLE);
                                cartItemHolder.discountPercent
                                        .setText(String
                                                .format(getString(R.string.msg_percentage_off),
                                                        discountValue));
                            } else {
                                cartItemHolder.mrpPrice.setVisibility(View.GONE);
                                cartItemHolder.discountPercent
                                        .setVisibility(View.GONE);
                            }
                            // The strike-through flag is OR'ed in on every bind, so a reused
                            // holder keeps it set.
                            cartItemHolder.mrpPrice
                                    .setPaintFlags(cartItemHolder.mrpPrice
                                            .getPaintFlags()
                                            | Paint.STRIKE_THRU_TEXT_FLAG);

                            // When shipping is required, a positive charge is shown as a price and
                            // zero shows the shipping_applicable text. Otherwise the shipping row
                            // is hidden.
                            boolean isShippingRequired = variant.isShippingRequired();

                            if (isShippingRequired) {
                                cartItemHolder.shippingLayout
                                        .setVisibility(View.VISIBLE);
                                if (variant.getShippingCharge() > 0.0) {
                                    cartItemHolder.shippingValue
                                            .setText(priceFormatter
                                                    .formatPrice(String
                                                            .valueOf(variant.getShippingCharge())));
                                } else {
                                    cartItemHolder.shippingValue
                                            .setText(getResources()
                                                    .getString(
                                                            R.string.shipping_applicable));
                                }
                            } else {
                                cartItemHolder.shippingLayout
                                        .setVisibility(View.GONE);
                            }
                        } else {
                            cartItemHolder.shippingLayout.setVisibility(View.GONE);
                        }

                        // Positions go into the tags, so the shared listeners know which item was
                        // tapped.
                        cartItemHolder.removeIcon.setTag(position);
                        cartItemHolder.removeText.setTag(position);
                        cartItemHolder.removeIcon
                                .setOnClickListener(removeClickListener);
                        cartItemHolder.removeText.setOnClickListener(removeClickListener);

                        cartItemHolder.editIcon.setTag(position);
                        cartItemHolder.editText.setTag(position);
                        cartItemHolder.editIcon.setOnClickListener(editClickListener);
                        cartItemHolder.editText.setOnClickListener(editClickListener);

                        // Opens the product details page of the clicked item.
                        cartItemHolder.imageContainer
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent i = new Intent(getActivity(), ProductDetailsActivity.class);
                                        i.putExtra("TAG", product);
                                        i.putExtra("ID", cartItem.getVariantIndex());
                                        startActivity(i);
                                        getActivity().overridePendingTransition(R.anim.shopify_right_in,
                                                R.anim.shopify_left_out);
                                    }
                                });

                    } catch (Exception e) {
                        new ErrorReportTask(getActivity(), e, getResources()
                                .getString(R.string.app_id),
                                getResources().getString(R.string.api_key),
                                getClass().getSimpleName()).execute();
                    }
                    break;
                case 2:
                    // The footer is bound after onCreateViewHolder swapped in the new views, so
                    // these calls fill the footer that is on screen. restoreState repaints the
                    // coupon state onto it.
                    populateOrderDetails();
                    setCouponVisibility(couponEnabled);
                    restoreState(savedState);
                    break;
                default:
                    break;

            }
        }

        /**
         * Rebinds every footer field of the fragment, and the coupon checkbox, input and apply
         * listeners, to the views of this footer.
         */
        public class CartFooterViewHolder extends RecyclerView.ViewHolder {

            public CartFooterViewHolder(View v) {
                super(v);

                // Same bindings as in onCreateView(), repeated for the footer the adapter inflates. Fields
                // that point at the old footer would otherwise update views that are not on
                // screen.
                favoriteLayout = (RelativeLayout) v.findViewById(R.id.shopping_cart_faviorite_view);
                favoriteLayout.setOnClickListener(favoriteClickListener);
                orderDetailsContainer = (LinearLayout) v.findViewById(R.id.shopping_cat_order_details_items_LinearLayout);

                couponLayout = (RelativeLayout) v.findViewById(R.id.shopping_cart_coupon_view);
                enterCouponLayout = (RelativeLayout) v.findViewById(R.id.shopping_cart_enter_coupon_view);
                appliedCouponLayout = (RelativeLayout) v.findViewById(R.id.shopping_cart_applied_coupon_view);
                appliedCouponCheckbox = (CheckBox) v.findViewById(R.id.shopping_cart_applied_coupon_code_chkbox);
                appliedCouponCheckbox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        couponStatusText.setText("");
                        couponStatusText.setVisibility(View.GONE);
                        enterCouponLayout.setVisibility(View.VISIBLE);
                        appliedCouponLayout.setVisibility(View.GONE);
                        Bundle b = new Bundle();
                        b.putString("TAG", getString(R.string.delete));
                        sendToActivity(35, b);
                    }
                });
                couponInput = (EditText) v.findViewById(R.id.shopping_apply_coupon_et);
                couponInput.setOnEditorActionListener(new OnEditorActionListener() {

                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {

                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (!TextUtils.isEmpty(couponInput.getText().toString()
                                    .trim())) {
                                Bundle b = new Bundle();
                                b.putString("TAG",
                                        getString(R.string.is_user_loged_in));
                                sendToActivity(8, b);
                            }
                            handled = true;
                        }
                        return handled;
                    }
                });
                // Same styling rule as in onCreateView: the change's count decides the button
                // style, with 0 giving the light style.
                couponInput.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                        if (count == 0) {
                            applyCouponButton
                                    .setBackgroundResource(R.drawable.selected_rectangle_light_border);
                            applyCouponButton.setTextColor(getResources()
                                    .getColor(R.color.title_light_background));
                        } else {
                            applyCouponButton
                                    .setBackgroundResource(R.drawable.selected_rectangle_border);
                            applyCouponButton.setTextColor(getResources()
                                    .getColor(R.color.title_background_color));
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                applyCouponButton = (TextView) v.findViewById(R.id.shopping_apply_coupon_tv);
                applyCouponButton.setOnClickListener(applyCouponListener);
                couponStatusText = (TextView) v.findViewById(R.id.shopping_cart_coupon_code_status_tv);
                appliedCouponText = (TextView) v.findViewById(R.id.shopping_cart_applied_coupon_code_tv);
                appliedCouponTitle = (TextView) v.findViewById(R.id.shopping_cart_applied_coupon_code_title_tv);
                couponSuccessText = (TextView) v.findViewById(R.id.shopping_cart_applied_coupon_code_success_status_tv);
                couponFailureText = (TextView) v.findViewById(R.id.shopping_cart_applied_coupon_code_failed_status_tv);
            }
        }
    }

    /**
     * Quantity editor for one cart row. It binds the title and options, and builds a quantity
     * spinner limited by inventory. Add sends an update through the fragment only when the chosen
     * quantity differs from the current one.
     */
    public class EditCartItemDialog extends Dialog {
        int itemPosition = 0;
        Spinner quantitySpinner = null;
        Variant variant = null;

        /**
         * The dialog uses the fragment's activity as its context; restoredPosition must be a valid
         * index into cartItems.
         */
        public EditCartItemDialog(ShoppingCartFragment fragment, int restoredPosition) {
            super(getActivity());
            cartFragment = fragment;
            itemPosition = restoredPosition;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Request for dialog style
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.shopping_cart_edit_item);
            // Bind the add item asset fields.
            bindItemViews();

            // Runs after bindItemViews because the spinner limit reads the variant that
            // bindItemViews sets.
            setupQuantitySpinner();
        }

        ShoppingCartFragment cartFragment;

        private void bindItemViews() {
            try {
                CartItem cartItem = cartItems
                        .get(itemPosition);
                final Product product = cartItem.getProduct();
                // Show product title
                TextView titleTxtView = (TextView) findViewById(R.id.txt_product_title);
                if (!TextUtils.isEmpty(product.getTitle())) {
                    titleTxtView.setText(Html.fromHtml(product.getTitle()));
                } else {
                    titleTxtView.setText("");
                }
                // The variant is picked only when its index is in range. If it stays null, the
                // product info block is hidden.
                if (product.getVariants() != null
                        && product.getVariants().size() > cartItem.getVariantIndex()) {
                    variant = product.getVariants().get(cartItem.getVariantIndex());
                }
                if ((product.getOptions() != null) && (variant != null)) {
                    TextView option1TxtView = (TextView) findViewById(R.id.txt_product_variant_option_1);
                    TextView option2TxtView = (TextView) findViewById(R.id.txt_product_variant_option_2);
                    TextView option3TxtView = (TextView) findViewById(R.id.txt_product_variant_option_3);
                    @SuppressWarnings({"deprecation"})
                    // Set option and option value
                            String optionAndOptionValue = "";
                    ArrayList<ProductOption> mProductFeatureList = variant.getOptions();
                    for (int index = 0; index < mProductFeatureList.size(); index++) {
                        if (mProductFeatureList.get(index).getName() != null
                                && !TextUtils.isEmpty(mProductFeatureList.get(index).getName())) {
                            // Each non-empty option name is rendered from HTML to plain text and
                            // joined with " / ".
                            optionAndOptionValue = optionAndOptionValue + Html.fromHtml(mProductFeatureList.get(index).getName());
                            if (index < mProductFeatureList.size() - 1) {
                                optionAndOptionValue = optionAndOptionValue + " / ";
                            }
                        }
                    }
                    option1TxtView.setText(optionAndOptionValue);
                } else {
                    findViewById(R.id.layout_product_info).setVisibility(
                            View.GONE);
                }
                // Add button
                Button add = (Button) findViewById(R.id.btn_add_edited_item);
                add.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Spinner position 0 stands for quantity 1, so position 4 means 5. No
                        // request goes out when the quantity is unchanged.
                        int qty = quantitySpinner.getSelectedItemPosition() + 1;
                        if (qty != cartItems.get(itemPosition).getQuantity()) {
                            cartFragment.updateQuantity(itemPosition, qty);
                        }

                        dismiss();
                    }
                });

                // Cancel button
                Button cancel = (Button) findViewById(R.id.btn_cancel_edit_item);
                cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dismiss();
                    }
                });
            } catch (Exception e) {
                new ErrorReportTask(getActivity(), e, getResources()
                        .getString(R.string.app_id),
                        getResources().getString(R.string.api_key),
                        getClass().getSimpleName()).execute();
            }
        }

        /**
         * On the platform checked below, the choices run from 1 to 999. Elsewhere they run from 1
         * to 100, or from 1 to the inventory quantity when the variant tracks inventory, which
         * gives no choices for zero stock. The current quantity is selected only if it is within
         * the list.
         */
        private void setupQuantitySpinner() {
            ArrayList<String> quantityStringArray = new ArrayList<String>();
            int quantityLimit = 100;
            if (AppConfig.instance.getPlatformName().equalsIgnoreCase("zepo")) {
                for (int index = 1; index < 1000; index++) {
                    quantityStringArray
                            .add("" + index);
                }
            } else {
                // variant must be non-null on this path, since the tracking check calls into it.
                if (variant.isInventoryTracked()) {
                    quantityStringArray.clear();
                    quantityLimit = variant.getInventoryQuantity();
                }
                for (int index = 0; index < quantityLimit; index++) {
                    quantityStringArray
                            .add("" + (index + 1));
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    cartFragment.getActivity(),
                    R.layout.custom_spinner_layout,
                    quantityStringArray);
            quantitySpinner = (Spinner) findViewById(R.id.spinner_product_quantity);
            quantitySpinner.setAdapter(adapter);

            int itemQuantity = cartItems
                    .get(itemPosition).getQuantity();
            // A current quantity of 7 against a limit of 5 sets no selection, so the spinner stays
            // on its first entry.
            if (itemQuantity > 0 && itemQuantity <= quantityStringArray.size())
                quantitySpinner.setSelection(itemQuantity - 1);
        }
    }


    /**
     * Dispatches each reply by its task number to the matching handle method. Task 35 restores the
     * scroll position afterwards, because applyCoupon saved it. Tasks 27 and 9 save the position
     * first, because their handlers may build a new adapter.
     */
    @SuppressLint("HandlerLeak")
    private class CartMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 8:
                    handleCouponCheck(msg);
                    break;

                case 35:
                    handleCouponResult(msg);
                    restoreRecyclerState();
                    break;

                case 27:
                    saveRecyclerState();
                    handleOrderDetailsResponse(msg);
                    break;

                case 9:
                    saveRecyclerState();
                    handleCartActionResponse(msg);
                    break;

                case 30:
                    handleOrderResponse(msg);
                    break;

                case 16:
                    handlePlaceOrderResponse(msg);
                    break;

                case 34:
                    handleCartResponse(msg);
                    break;

                case 31:
                    handleValidateResponse(msg);
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * One list row per product that failed validation, with one sub-row per validation message.
     * Recycled rows reuse their holder through the view tag.
     */
    private class UpdateCartAdapter extends BaseAdapter {
        private ArrayList<Product> items;

        public UpdateCartAdapter(ArrayList<Product> invalidItems) {
            items = invalidItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            final ViewGroup parent) {
            View updateCartItemView = convertView;
            LayoutInflater inflater = activity.getLayoutInflater();
            UpdateCartViewHolder holder;
            if (updateCartItemView == null) {
                updateCartItemView = inflater.inflate(R.layout.dailog_update_cart_item, null);
                holder = new UpdateCartViewHolder();
                holder.nameText = (TextView) updateCartItemView.findViewById(R.id.productname_textview);
                holder.detailsLayout = (LinearLayout) updateCartItemView.findViewById(R.id.productdetail_linearlayout);
                updateCartItemView.setTag(holder);
            } else {
                holder = (UpdateCartViewHolder) updateCartItemView.getTag();
            }
            final Product updatedProduct = items
                    .get(position);
            holder.nameText.setText(updatedProduct.getTitle());
            ArrayList<String> validationErrorMessages = items.get(position)
                    .getValidationMessages();
            // Cleared before adding, so a recycled row does not keep the previous product's
            // messages.
            holder.detailsLayout.removeAllViews();
            for (int i = 0; i < validationErrorMessages.size(); i++) {
                View errorView = getActivity().getLayoutInflater().inflate(R.layout.dialog_update_cart_item_row,
                        null);
                TextView errorMessageTextView = (TextView) errorView.findViewById(R.id.validate_textview);
                String errorMessage = validationErrorMessages.get(i);
                errorMessageTextView.setText(errorMessage);
                holder.detailsLayout.addView(errorView);
            }
            return updateCartItemView;
        }

        private class UpdateCartViewHolder {
            TextView nameText;
            LinearLayout detailsLayout;
        }

    }

}
