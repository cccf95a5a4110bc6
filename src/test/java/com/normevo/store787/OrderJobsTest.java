/*
 * Drives the checkout from a two-item cart through the web checkout page and through the native
 * path of login, address, confirmation, bank deposit and thank-you, and checks a cart that fails
 * validation at the address step. Each step finds the screen the previous activity started with
 * started or open, then builds it with Robolectric. Results of login and address screens are
 * handed back to the cart fragment by hand through onActivityResult. Afterwards the tests check
 * the shown texts, the emptied CartDatabase and what the backend received.
 */
package com.normevo.store787;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.normevo.store787.activities.BankDepositActivity;
import com.normevo.store787.activities.LoginActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.MyAddressesActivity;
import com.normevo.store787.activities.OrderConfirmationActivity;
import com.normevo.store787.activities.ThankYouActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CartDatabase;

import static com.normevo.store787.CartJobsTest.cartOfTwo;
import static com.normevo.store787.CartJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing an order, by web checkout or the native path, against the backend stand-in. */
public class OrderJobsTest extends ShopTestBase {

    @Before
    public void settings() throws Exception {
        AppConfig.instance = new AppConfig(backend.data.getJSONObject("settings"));
    }

    @Test
    public void webCheckoutOpensStandInPageAndItsThankYouUrlOpensThankYou() throws Exception {
        // cartOfTwo comes from CartJobsTest and returns the cart screen with two items already in
        // it.
        MainActivityContainer cart = cartOfTwo();
        cart.findViewById(R.id.btn_place_order).performClick();
        Intent intent = started(cart, MainActivityContainer.class);
        // The web checkout intent carries the cart's total as a float extra; 0 is the fallback if
        // it is missing, so a missing extra fails this check.
        assertEquals(57f, intent.getFloatExtra("payment_amount", 0), 0.001);

        // The checkout intent is started as its own activity, because Robolectric only records the
        // start and does not launch it.
        MainActivityContainer checkout = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        WebView web = (WebView) checkout.findViewById(R.id.webview_1_webview);
        // The page URL is built after a backend reply, so the test polls until the WebView has
        // loaded something.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String base = app.getSharedPreferences("BaseUrlPreference", 0).getString("base_url", "");
        // The checkout page must come from the same base_url that ShopTestBase stored, followed by
        // the checkout_page path and an id.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(base + "checkout_page?id="));
        // a phone link dials and is not loaded in the page
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550107878"));
        // Returning true above means the WebView kept the tel: link, and the activity started a
        // dial intent instead.
        assertEquals(Intent.ACTION_DIAL, shadowOf(checkout).getNextStartedActivity().getAction());

        // The shopper pays on the stand-in's page, which leads to its thank-you URL.
        String page = get(shadowOf(web).getLastLoadedUrl());
        // With (?s) the pattern spans line breaks, and the greedy leading .* keeps the last id
        // field if there are several; if there is none, replaceAll returns the whole page
        // unchanged.
        String id = page.replaceAll("(?s).*name=\"id\" value=\"([^\"]+)\".*", "$1");
        // The email is percent-encoded in the query, so the backend should store it decoded with
        // an @, as checked at the end.
        URLConnection paid = new URL(base + "checkout_pay?id=" + id + "&email=guest%40example.com").openConnection();
        // Opening the input stream sends the request and follows the redirect; the body itself is
        // not needed.
        paid.getInputStream().close();
        // the address the payment's redirect led to
        String thankYou = paid.getURL().toString();
        // The thank-you URL parts arrive with their own reply: try the URL until it counts.
        waitFor(() -> {
            // Each call feeds the thank-you URL to the page's client; the loop stops once that
            // leads to a started activity.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, thankYou);
            return shadowOf(checkout).peekNextStartedActivity() != null;
        });
        Intent next = started(checkout, ThankYouActivity.class);
        assertEquals(57f, next.getFloatExtra("payment_amount", 0), 0.001);
        Activity done = Robolectric.buildActivity(ThankYouActivity.class, next).setup().get();
        assertTrue(shown(done.getWindow().getDecorView()).contains("Order id: 1001"));
        // A finished order must have emptied the local cart, not only shown the thank-you screen.
        assertTrue(CartDatabase.getInstance(app).getCartItems().isEmpty());
        assertEquals("guest@example.com", backend.received("orders").getJSONObject(0).getString("email"));
    }

    @Test
    public void nativePathLogsInChoosesAddressConfirmsBankDepositAndThanks() throws Exception {
        // With web checkout off, Place order takes the native route through login, address and
        // confirmation screens.
        backend.data.getJSONObject("settings").getJSONObject("checkout_config").put("web_checkout", false);
        MainActivityContainer cart = cartOfTwo();
        Fragment fragment = cart.getSupportFragmentManager().findFragmentById(R.id.main_container);
        cart.findViewById(R.id.btn_place_order).performClick();
        // The cart is not logged in here, so Place order first opens the login screen.
        LoginActivity login = open(cart, LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_email)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("ann-pass-1");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        // Robolectric does not return the login's result to the cart, so the fragment is given it
        // directly under request code 201.
        fragment.onActivityResult(201, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        // Now logged in, the same button opens the address screen; after an address is chosen a
        // third press opens the confirmation.
        cart.findViewById(R.id.btn_place_order).performClick();
        chooseFirstAddress(cart, fragment);
        cart.findViewById(R.id.btn_place_order).performClick();
        OrderConfirmationActivity confirm = open(cart, OrderConfirmationActivity.class);
        waitFor(() -> shown(confirm.getWindow().getDecorView()).contains("Total: $57.00"));
        confirm.findViewById(R.id.order_confirmation_place_order).performClick();

        BankDepositActivity bank = open(confirm, BankDepositActivity.class);
        assertTrue(shown(bank.getWindow().getDecorView()).contains("First Harbour Bank"));
        bank.findViewById(R.id.confirm_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ThankYouActivity thanks = open(bank, ThankYouActivity.class);
        assertTrue(shown(thanks.getWindow().getDecorView()).contains("Order id: 1001"));
        // The order the backend received carries the chosen first address.
        assertEquals("4 Mill Lane", backend.received("orders").getJSONObject(0).getString("address"));
        // Ann's orders at the backend (request 47, as My orders asks) hold it.
        assertTrue(CartJobsTest.request(47, new Bundle()).getString("TAG").contains("\"order_id\":\"1001\""));
        assertTrue(CartDatabase.getInstance(app).getCartItems().isEmpty());
    }

    @Test
    public void cartFailingValidationAtAddressStepShowsChangedItemsNotConfirmation() throws Exception {
        backend.data.getJSONObject("settings").getJSONObject("checkout_config").put("web_checkout", false);
        CartJobsTest.logIn();
        MainActivityContainer cart = cartOfTwo();
        // After the cart is built, the backend's copy of product 5's first variant is set to no
        // stock, so validation at the address step sees the changed inventory.
        backend.data.getJSONObject("catalog").getJSONArray("products").getJSONObject(5).getJSONArray("variants")
                .getJSONObject(0).put("inventory_quantity", 0);
        cart.findViewById(R.id.btn_place_order).performClick();
        chooseFirstAddress(cart, cart.getSupportFragmentManager().findFragmentById(R.id.main_container));
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && shown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Out of stock"));
        // No confirmation screen may have been started once validation failed.
        assertNull(shadowOf(cart).peekNextStartedActivity());
        waitFor(() -> shown(cart.getWindow().getDecorView()).contains("$21.00"));
    }

    /** The address screen the cart opened: its first address, whose validation goes back to the cart. */
    private static void chooseFirstAddress(Activity cart, Fragment fragment) {
        MyAddressesActivity addresses = open(cart, MyAddressesActivity.class);
        // Setting the calling activity lets the address screen return a result to the cart.
        shadowOf(addresses).setCallingActivity(cart.getComponentName());
        ListView list = (ListView) addresses.findViewById(R.id.address_list);
        // Addresses come from the backend, so the list is empty until the reply arrives.
        waitFor(() -> list.getAdapter().getCount() > 0);
        shadowOf(list).performItemClick(0);
        waitFor(addresses::isFinishing);
        // As with login, the address result goes to the fragment directly, here under request code
        // 300.
        fragment.onActivityResult(300, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    private static Intent started(Activity activity, Class<?> screen) {
        // peek waits without consuming, so the get below still returns the same intent.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Fails the test if the activity started some other screen than the one expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A page as a browser opens it, with no Api-Key. */
    private String get(String url) throws Exception {
        // Plain URL.openStream sends no Api-Key header, unlike the app's own requests.
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole stream one token; an empty reply would make next
            // throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
