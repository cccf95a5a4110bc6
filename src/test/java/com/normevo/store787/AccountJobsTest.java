/*
 * Robolectric tests that drive favourites, the account menu, the More tab, login and logout, and
 * the address form through real activities against the test backend. Each test seeds state with
 * numbered requests through CartJobsTest.request: 10 adds to the wishlist, 44 logs in and 46
 * places an order. It then builds the screen, clicks views and waits with waitFor until the
 * expected text or state appears. Settings changes made on the backend's settings object reach
 * screens through AppConfig.instance.
 */
package com.normevo.store787;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.normevo.store787.activities.AboutUsActivity;
import com.normevo.store787.activities.CashbackActivity;
import com.normevo.store787.activities.ContactUsActivity;
import com.normevo.store787.activities.FAQActivity;
import com.normevo.store787.activities.LoginActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.MyAddressesActivity;
import com.normevo.store787.activities.MyOrdersActivity;
import com.normevo.store787.activities.ProductDetailsActivity;
import com.normevo.store787.activities.SettingsActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import plobalapps.android.baselib.models.CheckoutInfo;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.AppPreferences;
import plobalapps.android.baselib.utils.CartDatabase;
import plobalapps.android.baselib.utils.DataManager;

import static com.normevo.store787.CartJobsTest.add;
import static com.normevo.store787.CartJobsTest.request;
import static com.normevo.store787.CartJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites, my account and the More tab, with login and addresses. */
public class AccountJobsTest extends ShopTestBase {

    @Before
    public void settings() throws Exception {
        // AppConfig wraps the backend's own settings object rather than a copy, so later puts on
        // that object also show through AppConfig.instance.
        AppConfig.instance = new AppConfig(backend.data.getJSONObject("settings"));
    }

    @Test
    public void favouritesListRemoveAddChosenVariantToCartAndOpenDetails() throws Exception {
        // Only ids are given; the title and price checked below come from the backend's catalogue.
        favourite("p01");
        favourite("p22");
        Intent intent = new Intent(app, MainActivityContainer.class)
                .putExtra("feature_details", "{\"feature_name\":\"Favourites\",\"container_id\":\"5\"}");
        MainActivityContainer fav = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        // The transparent overlay going away marks the end of loading.
        waitFor(() -> fav.findViewById(R.id.product_details_transparent_view).getVisibility() == View.GONE);
        assertTrue(shown(fav.getWindow().getDecorView()).contains("Linen Summer Dress\n$39.00"));
        RecyclerView list = (RecyclerView) fav.findViewById(R.id.recyclelist_layout_favorite);

        // Rows follow wishlist order, so row 0 is p01, and its click must open details carrying
        // that product under TAG.
        row(list, 0).findViewById(R.id.layout_favorite_item).performClick();
        Intent details = shadowOf(fav).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("p01", ((Product) details.getSerializableExtra("TAG")).getId());

        // Row 1 is p22; the remove icon asks first, and only the positive answer removes the
        // product from both the wishlist and the adapter.
        row(list, 1).findViewById(R.id.imgView_remove_product).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> DataManager.getInstance(app).getWishList().size() == 1 && list.getAdapter().getItemCount() == 1);

        // Adding from favourites opens an option chooser; choosing Blue and 34 selects variant
        // p01-v4, and adding moves the item into the cart and off the wishlist.
        row(list, 0).findViewById(R.id.btn_add_to_cart).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.getWindow().getDecorView().findViewWithTag("Blue").performClick();
        chooser.getWindow().getDecorView().findViewWithTag("34").performClick();
        chooser.findViewById(R.id.btn_add_edited_item).performClick();
        waitFor(() -> CartDatabase.getInstance(app).getCartItems().size() == 1 && DataManager.getInstance(app).getWishList().isEmpty());
        assertEquals("p01-v4", CartDatabase.getInstance(app).getCartItems().get(0).getVariantId());
    }

    @Test
    public void myAccountMenuOpensOrdersCashbackAddressesAndSettingsWithAboutUs() throws Exception {
        // The order gives the orders and cashback screens a row to show.
        logIn("ann@example.com", "ann-pass-1");
        placeOrder();
        Activity main = tab("config_shop_profile");
        main.findViewById(R.id.txtView_My_Account).performClick();

        main.findViewById(R.id.layout_my_orders).performClick();
        // The $21.00 is the cushion's 16 plus 5 shipping from placeOrder.
        open(main, MyOrdersActivity.class, "Order 1001: $21.00, 1 items, placed");
        main.findViewById(R.id.layout_my_cashback).performClick();
        open(main, CashbackActivity.class, "Order 1001: ");
        main.findViewById(R.id.layout_my_addresses).performClick();
        open(main, MyAddressesActivity.class, "Ann Lee\n4 Mill Lane, Springfield 70001, Freedonia");

        main.findViewById(R.id.layout_my_settings).performClick();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = (ListView) settings.findViewById(R.id.simple_list);
        // Its text is unused; it runs on the settings screen before the first list row is read.
        shown(settings.getWindow().getDecorView());
        // Row 0 of the settings list leads to About us.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(AboutUsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myAccountIsTheBackendsWebPageWhenTheSettingsSaySo() throws Exception {
        logIn("ann@example.com", "ann-pass-1");
        // Replaces the config set in @Before; put also changes the backend's settings object and
        // returns it.
        AppConfig.instance = new AppConfig(backend.data.getJSONObject("settings").put("my_account_webview", true));
        Activity main = tab("config_shop_profile");
        WebView web = (WebView) main.findViewById(R.id.profile_page_my_account_webview);
        // The account page loads asynchronously, so the test waits for any URL before checking
        // that it carries the signed-in email as a query parameter.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals("https://shop.normevo.example/account?email=ann@example.com", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void moreTabListsInfoAndMorePagesOpensOneAndFaqAndContactUs() throws Exception {
        Activity main = tab("config_shop_more");
        waitFor(() -> shown(main.getWindow().getDecorView()).contains("Terms of sale")
                && shown(main.getWindow().getDecorView()).contains("Delivery"));
        String text = shown(main.getWindow().getDecorView());
        assertTrue(text.contains("Delivery") && text.contains("Returns") && text.contains("Privacy policy"));
        assertFalse(text.contains("Empty page"));

        ((ViewGroup) main.findViewById(R.id.more_info_LinearLayout)).getChildAt(0).performClick(); // Delivery
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The page opens in a new container whose web view receives the page's HTML through
        // loadDataWithBaseURL.
        MainActivityContainer page = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.more_page_webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Orders ship within two working days."));
        // a certificate error: either answer of its dialog cancels the load
        String[] answer = {""};
        // The handler records the answer the client's dialog gives; the error argument is null
        // because only the dialog's reply is under test.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        }, null);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main looper so the answer reaches the handler before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancel", answer[0]);

        main.findViewById(R.id.layout_faq).performClick();
        open(main, FAQActivity.class, "How long does delivery take?\nOrders ship within two working days.");
        main.findViewById(R.id.layout_contact_us).performClick();
        open(main, ContactUsActivity.class, "555-010-7878");
    }

    @Test
    public void logInThenLogOutFromMoreTabRemakesTheTabsAndRateAndShare() throws Exception {
        // Set before the activity starts; AppConfig.instance sees the change too, since it wraps
        // the same object.
        backend.data.getJSONObject("settings").put("my_account_webview", true);
        ActivityController<MainMenuTypeThree> controller = Robolectric.buildActivity(MainMenuTypeThree.class,
                features("config_shop_more", "config_shop_profile")).setup();
        Activity main = controller.get();
        waitFor(() -> label(main).equals("Login"));

        // While logged out, this row starts the login screen instead of logging out.
        main.findViewById(R.id.layout_logout).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // A wrong password shows a toast and keeps the login screen open.
        waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        ((EditText) login.findViewById(R.id.login_password)).setText("ann-pass-1");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        // On success the screen finishes with the result extra login = 10.
        assertEquals(10, shadowOf(login).getResultIntent().getIntExtra("login", 0));

        controller.pause().resume();
        // the tabs are made anew for the logged-in user
        WebView web = (WebView) main.findViewById(R.id.profile_page_my_account_webview);
        waitFor(() -> label(main).equals("Logout")
                && "https://shop.normevo.example/account?email=ann@example.com".equals(shadowOf(web).getLastLoadedUrl()));
        main.findViewById(R.id.layout_logout).performClick();
        // Logging out asks for confirmation; the positive button clears the stored login, and the
        // label goes back to Login.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> label(main).equals("Login"));
        assertFalse(AppPreferences.getInstance(app).isLoggedIn());

        // Both rows start activities: rate us sends a VIEW intent for this package's store page,
        // and share sends a chooser whose wrapped intent carries the share text.
        main.findViewById(R.id.layout_rate_us).performClick();
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(), rate.getDataString());
        main.findViewById(R.id.layout_share_app).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Dresses, homeware and more: shop the Normevo Store app."));
    }

    @Test
    public void addressFormWhenNoneSavesTheAddressThenAddOpensItAgain() throws Exception {
        logIn("bob@example.com", "bob-pass-2");
        // This user has no saved address, so the screen opens with its form showing.
        MyAddressesActivity screen = Robolectric.buildActivity(MyAddressesActivity.class).setup().get();
        waitFor(() -> screen.findViewById(R.id.address_form).getVisibility() == View.VISIBLE);
        // Field ids and values are paired by index.
        int[] fields = {R.id.address_name, R.id.address_line, R.id.address_city, R.id.address_zip, R.id.address_country};
        String[] values = {"Bob Ray", "7 Quay Street", "Ogdenville", "70777", "Freedonia"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        screen.findViewById(R.id.address_save).performClick();
        ListView rows = (ListView) screen.findViewById(R.id.address_list);
        // Saving must add one row and hide the form.
        waitFor(() -> rows.getCount() == 1 && screen.findViewById(R.id.address_form).getVisibility() == View.GONE);
        // with an address listed, the add button opens the form again
        screen.findViewById(R.id.address_add).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.address_form).getVisibility());
    }

    /**
     * Builds a product that carries only its id and adds it to the wishlist with request 10;
     * REQUEST_STATUS must come back true.
     */
    private void favourite(String productId) {
        Product product = new Product();
        product.setId(productId);
        Bundle data = new Bundle();
        data.putString("TAG", "add");
        data.putSerializable("wish_list", product);
        assertTrue(request(10, data).getBoolean("REQUEST_STATUS"));
    }

    /**
     * Signs in through request 44 with the given credentials; a false REQUEST_STATUS fails the
     * test.
     */
    private static void logIn(String email, String password) {
        Bundle data = new Bundle();
        data.putString("email", email);
        data.putString("password", password);
        assertTrue(request(44, data).getBoolean("REQUEST_STATUS"));
    }

    /** The logged-in user orders one Linen Cushion (16 and 5 shipping) to pay by bank deposit. */
    private static void placeOrder() {
        // Puts one p22 in the cart; the checkout info then orders it through request 46.
        add("p22", 0, 1);
        CheckoutInfo info = new CheckoutInfo();
        info.setName("Ann Lee");
        info.setPaymentMethod("bank_deposit");
        Bundle data = new Bundle();
        data.putSerializable("add", info);
        assertTrue(request(46, data).getBoolean("REQUEST_STATUS"));
    }

    /**
     * Each config becomes one Tab feature entry, and the JSON text goes into the features extra
     * given to MainMenuTypeThree.
     */
    private Intent features(String... configs) throws Exception {
        JSONArray features = new JSONArray();
        for (String config : configs) {
            features.put(new JSONObject().put("feature_name", "Tab").put("config", config));
        }
        return new Intent(app, MainMenuTypeThree.class).putExtra("features", features.toString());
    }

    /**
     * The logout row's text, Login or Logout, shows whether the activity treats a user as signed
     * in.
     */
    private static String label(Activity main) {
        return ((TextView) main.findViewById(R.id.txtview_logout)).getText().toString();
    }

    /**
     * A main menu with just the one tab.
     */
    private Activity tab(String config) throws Exception {
        return Robolectric.buildActivity(MainMenuTypeThree.class, features(config)).setup().get();
    }

    /** Starts the screen the host opened; it shows the text. */
    private static void open(Activity host, Class<? extends Activity> screen, String text) {
        // The next started intent must be for the expected screen; it is then built for real,
        // since Robolectric only records the start.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // contact us asks 3 s after start
        waitFor(() -> shown(opened.getWindow().getDecorView()).contains(text));
    }

    private static View row(RecyclerView list, int position) {
        shown(list);
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, so
        // shown(list) is called on the list first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
