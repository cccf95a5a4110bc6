package com.normevo.store787;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.normevo.store787.activities.BankDepositActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.ThankYouActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static com.normevo.store787.CartJobsTest.cartOfTwo;
import static com.normevo.store787.CartJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: placing an order, by web checkout or the native path, against the backend stand-in. */
public class OrderJobsTest extends ShopTestBase {

    @Test
    public void webCheckoutOpensStandInPageAndItsThankYouUrlOpensThankYou() throws Exception {
        MainActivityContainer cart = cartOfTwo();
        cart.findViewById(R.id.btn_place_order).performClick();
        Intent intent = started(cart, MainActivityContainer.class);
        assertEquals(57f, intent.getFloatExtra("payment_amount", 0), 0.001);

        MainActivityContainer checkout = Robolectric.buildActivity(MainActivityContainer.class, intent).setup().get();
        WebView web = (WebView) checkout.findViewById(R.id.webview_1_webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String base = app.getSharedPreferences("BaseUrlPreference", 0).getString("base_url", "");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(base + "checkout_page?id="));

        // The shopper pays on the stand-in's page, which leads to its thank-you URL.
        JSONObject page = get(shadowOf(web).getLastLoadedUrl());
        assertEquals(57, page.getDouble("total"), 0.001);
        String thankYou = base + get(base + page.getString("pay_url") + "&email=guest%40example.com").getString("thank_you_url");
        // The thank-you URL parts arrive with their own reply: try the URL until it counts.
        waitFor(() -> {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, thankYou);
            return shadowOf(checkout).peekNextStartedActivity() != null;
        });
        Intent next = started(checkout, ThankYouActivity.class);
        assertEquals(57f, next.getFloatExtra("payment_amount", 0), 0.001);
        Activity done = Robolectric.buildActivity(ThankYouActivity.class, next).setup().get();
        assertTrue(shown(done.getWindow().getDecorView()).contains("Order id: 1001"));
        assertEquals("guest@example.com", backend.received("orders").getJSONObject(0).getString("email"));
    }

    private static Intent started(Activity activity, Class<?> screen) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private JSONObject get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Api-Key", backend.data.getString("api_key"));
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
