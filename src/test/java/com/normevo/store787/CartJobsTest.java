/*
 * Drives the cart screens end to end under Robolectric: items are put into the cart through the
 * service's message router, the cart screen is built, and its window text is read after a forced
 * layout. Tests then check totals as quantities change, rows are removed, stock runs short, the
 * backend stops and coupons are applied. add() sends two request() calls, one to load the full
 * product and one to add it, and cartOfTwo() builds on add(). Every wait condition searches the
 * text that shown() and collect() gather. AppConfig.instance is rebuilt before each test, and
 * tests that need a user call logIn() before the screen acts.
 */
package com.normevo.store787;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.normevo.store787.activities.LoginActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.ProductDetailsActivity;
import com.normevo.store787.providers.AppDetailsProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import plobalapps.android.baselib.models.CartItem;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.AppPreferences;
import plobalapps.android.baselib.utils.CartDatabase;

import plobalapps.android.baselib.utils.AppConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart against the backend stand-in. */
public class CartJobsTest extends ShopTestBase {

    @Before
    public void settings() throws Exception {
        // Each test sets the shared config from the backend's settings, so screens can read it
        // without going through app start-up.
        AppConfig.instance = new AppConfig(backend.data.getJSONObject("settings"));
    }

    @Test
    public void cartShowsItemsAndTotalsAndFollowsQuantityAndRemoval() {
        // The cart opens at 2 x 18 + 16 = 52, plus 5 shipping, which gives the 57.00 that
        // cartOfTwo() waits for.
        MainActivityContainer cart = cartOfTwo();
        String screen = shown(cart.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Jersey Day Dress") && screen.contains("Linen Cushion") && screen.contains("$18.00")
                && screen.contains("$52.00") && screen.contains("$5.00"));

        cart.findViewById(R.id.img_edit_item).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((Spinner) edit.findViewById(R.id.spinner_product_quantity)).setSelection(2);
        edit.findViewById(R.id.btn_add_edited_item).performClick();
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("$75.00"));
        // Raising the quantity within stock must show no stock warning, so no shown text may
        // mention "available".
        assertTrue(!shown(cart.getWindow().getDecorView()).contains("available"));

        RecyclerView rows = (RecyclerView) cart.findViewById(R.id.layout_shopping_cart_items);
        // Adapter position 1 is the cushion's row, because it was added second; confirming the
        // dialog's positive button removes it.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_remove_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without the cushion the total is 3 x 18 + 5 = 59.00.
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("$59.00"));
        assertTrue(!shown(cart.getWindow().getDecorView()).contains("Linen Cushion"));
        // The edited quantity must also be stored in the cart database, not only shown on screen.
        assertEquals(3, CartDatabase.getInstance(app).getCartItems().get(0).getQuantity());

        // the row's picture opens the details on that variant
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_user_image).performClick();
        // The click only records the started intent, so the details screen is built from that
        // intent to check that it loads the dress variant's price.
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class,
                shadowOf(cart).getNextStartedActivity()).setup().get();
        waitFor(() -> "$18.00".equals(((TextView) details.findViewById(R.id.txt_price_discounted)).getText().toString()));
    }

    @Test
    public void validationFlagsShortStockInCartChangedDialog() throws Exception {
        logIn();
        // Web checkout is turned off so that the place-order button leads to the stock validation
        // this test checks.
        backend.data.getJSONObject("settings").getJSONObject("checkout_config").put("web_checkout", false);
        // Login comes first because this checkout path is meant for a signed-in user.
        MainActivityContainer cart = cartOfTwo();
        // The address step validated the cart; then the stock of the dress runs short.
        cart.getSupportFragmentManager().findFragmentById(R.id.main_container)
                .onActivityResult(300, Activity.RESULT_OK, new Intent().putExtra("cartValid", "true"));
        // Stock is lowered only after the validated result has reached the cart fragment, so the
        // next placement finds 1 unit of the dress's first variant against the 2 in the cart.
        backend.data.getJSONObject("catalog").getJSONArray("products").getJSONObject(5).getJSONArray("variants")
                .getJSONObject(0).put("inventory_quantity", 1);

        cart.findViewById(R.id.btn_place_order).performClick();
        // The dialog is created by later work, so the wait first checks that a dialog exists
        // before reading its text.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Only 1 available"));
        assertTrue(shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Jersey Day Dress"));
        // The cart is synced to the stock: 1 x 18 + 16 + 5 shipping.
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("$39.00"));
    }

    @Test
    public void withTheBackendDownTheCartShowsItsItemsFromTheStore() {
        // The item is added while the backend still runs, because add() needs the product request
        // to be answered.
        add("p06", 0, 2);
        backend.stop();
        Intent intent = new Intent(app, MainActivityContainer.class)
                .putExtra("feature_details", "{\"feature_name\":\"Cart\",\"container_id\":\"2\"}");
        MainActivityContainer cart = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        // With the backend stopped, the dress can only come from the locally stored cart.
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("Jersey Day Dress"));
    }

    @Test
    public void couponInTheCartTabNeedsLoginThenAppliesIsPartialComesOffAndFails() {
        add("p06", 0, 2);
        add("p22", 0, 1);
        // The controller is kept so the screen can be paused and resumed around the login result.
        ActivityController<MainMenuTypeThree> controller = Robolectric.buildActivity(MainMenuTypeThree.class, new Intent(app,
                MainMenuTypeThree.class).putExtra("features", "[{\"feature_name\":\"Cart\",\"config\":\"config_shop_cart\"}]")).setup();
        MainMenuTypeThree cart = controller.get();
        // 57.00 is the same two-item cart as in cartOfTwo(), shown inside the tab container.
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("$57.00"));
        applyCoupon(cart, "SAVE10");
        // Applying a code while logged out must start the login screen, which the test checks as
        // the next started activity.
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        Intent login = shadowOf(cart).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // Logged in, the login screen's result applies the code; the tab is then made anew.
        logIn();
        // Pausing before the result is delivered and resuming after it follows the lifecycle order
        // of a real return from another screen.
        controller.pause();
        shadowOf(cart).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("login", 10));
        controller.resume();
        // SAVE10 takes 10% of the 52.00 subtotal: 57.00 - 5.20 = 51.80. The test also waits for
        // the overlay to be GONE so the screen is idle before it reads the text.
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("$51.80")
                && cart.findViewById(R.id.product_details_transparent_view).getVisibility() == View.GONE);
        assertTrue(shown(cart.getWindow().getDecorView()).contains("10% off"));

        // Unticking the applied-coupon box removes the code, and the total must return to 57.00
        // before the next code is tried.
        cart.findViewById(R.id.shopping_cart_applied_coupon_code_chkbox).performClick();
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("$57.00"));
        applyCoupon(cart, "HOME15");
        // HOME15 applies only to the cushion: 15% of 16 is 2.40, and 57.00 - 2.40 = 54.60, with a
        // notice that some items are excluded.
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("Not valid on some items")
                && shown(cart.getWindow().getDecorView()).contains("$54.60"));

        cart.findViewById(R.id.shopping_cart_applied_coupon_code_chkbox).performClick();
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("$57.00"));
        // last, as a refusal leaves the total as it was: nothing tells when its order details have come
        applyCoupon(cart, "NOPE");
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("Unknown coupon code NOPE"));
        // the cart restored its state, with and without a coupon, without an error
        assertEquals(0, backend.received("error_report").length());
    }

    private static void applyCoupon(Activity cart, String code) {
        // The window is laid out before the field is looked up and clicked; the returned text is
        // not used.
        shown(cart.getWindow().getDecorView());
        ((EditText) cart.findViewById(R.id.shopping_apply_coupon_et)).setText(code);
        cart.findViewById(R.id.shopping_apply_coupon_tv).performClick();
    }

    static void logIn() {
        // Login state is written straight into the preferences instead of going through the login
        // screen.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setLoggedIn(true);
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).setEmail("ann@example.com");
    }

    /** 2 x Jersey Day Dress at 18 and 1 x Linen Cushion at 16: 52 and 5 shipping, shown in the cart. */
    static MainActivityContainer cartOfTwo() {
        // The dress goes in first and the cushion second, which fixes their row order in the cart.
        add("p06", 0, 2);
        add("p22", 0, 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivityContainer.class)
                .putExtra("feature_details", "{\"feature_name\":\"Cart\",\"container_id\":\"2\"}");
        MainActivityContainer cart = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        // The method returns only once the total is drawn, so callers can act on a loaded cart.
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("$57.00"));
        return cart;
    }

    /** Adds a variant of a product to the cart as its details screen does (requests 6, then 9 add). */
    static void add(String productId, int variant, int quantity) {
        // The request carries a product holding only its id; the reply's "list" entry holds the
        // full product, which has the variants needed below.
        Product product = new Product();
        product.setId(productId);
        Bundle data = new Bundle();
        data.putSerializable("list", product);
        product = (Product) request(6, data).getSerializable("list");
        CartItem item = new CartItem();
        item.setProduct(product);
        item.setVariantIndex(variant);
        // The variant id comes from the loaded product at the chosen index; an index past its
        // variants throws.
        item.setVariantId(product.getVariants().get(variant).getId());
        item.setQuantity(quantity);
        data = new Bundle();
        data.putString("TAG", "add");
        data.putSerializable("cart_item", item);
        // The add request must report success; any other reply fails the calling test here.
        assertTrue(request(9, data).getBoolean("REQUEST_STATUS"));
    }

    /** Sends a request through the service's router and waits for its reply. */
    static Bundle request(int what, Bundle data) {
        // A one-element array lets the anonymous handler hand the reply back to this method.
        final Bundle[] reply = new Bundle[1];
        Message message = Message.obtain(null, what);
        message.setData(data);
        // The reply handler runs on the main looper, so the reply is set only when that looper
        // processes it; waitFor polls until it arrives.
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = msg.getData();
            }
        });
        // The message goes straight to the provider's handleMessage on the calling thread, with no
        // service binding.
        AppDetailsProvider.getInstance(RuntimeEnvironment.getApplication()).handleMessage(message);
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** Lays the window out and gives the text of every shown TextView, a line each. */
    static String shown(View root) {
        // The window is measured and laid out at a fixed 1080 x 6000 px with EXACTLY specs, so
        // every wait sees settled visibility and a tall area lays out more list rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 6000);
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Any view that is not VISIBLE is skipped together with its whole subtree, so text inside
        // GONE or INVISIBLE parents never counts as shown.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // EditText and Button are TextView subclasses, so their text is collected too.
            text.append(((TextView) view).getText()).append('\n');
        }
        // For a view that is not a ViewGroup the loop stops at once, which ends the recursion at
        // leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
