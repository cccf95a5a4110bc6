package com.normevo.store787;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store787.activities.AboutUsActivity;
import com.normevo.store787.activities.BankDepositActivity;
import com.normevo.store787.activities.ContactUsActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.SearchProductActivity;
import com.normevo.store787.activities.ThankYouActivity;
import com.normevo.store787.activities.WelcomeActivity;
import com.normevo.store787.adapters.FeaturePagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's jobs (issue 2) and every tab drawn from its own layout (issue 3). */
public class StartJobsTest extends ShopTestBase {

    private ActivityController<MainMenuTypeThree> starting() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        assertEquals(MainMenuTypeThree.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(MainMenuTypeThree.class, next[0]).setup();
    }

    private MainMenuTypeThree start() {
        return starting().get();
    }

    @Test
    public void startReachesMainScreenWithTheInitReplysTabs() throws Exception {
        ActivityController<MainMenuTypeThree> controller = starting();
        MainMenuTypeThree main = controller.get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        JSONArray features = backend.data.getJSONArray("features");
        assertEquals(features.length(), pager.getAdapter().getCount());
        for (int i = 0; i < features.length(); i++) {
            assertEquals(features.getJSONObject(i).getString("feature_name"), pager.getAdapter().getPageTitle(i));
        }
        // the toolbar names the tab on screen
        assertEquals("Home", main.getSupportActionBar().getTitle());
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Categories", main.getSupportActionBar().getTitle());
        // a screen that comes back shows the cart's count
        CartJobsTest.add("p06", 0, 2);
        CartJobsTest.add("p22", 0, 1);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) main.findViewById(R.id.cart_custom_menu_textView)).getText().toString());
        // the toolbar's search and cart
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search));
        assertEquals(SearchProductActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.action_cart).performClick();
        Intent cart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivityContainer.class.getName(), cart.getComponent().getClassName());
        assertEquals("2", new JSONObject(cart.getStringExtra("feature_details")).getString("container_id"));
    }

    @Test
    public void eachTabShowsItsFragmentsOwnLayout() {
        MainMenuTypeThree main = start();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        FeaturePagerAdapter adapter = (FeaturePagerAdapter) pager.getAdapter();
        int[] views = {R.id.home_screen_collections_popular_product_gridview, R.id.explist_itemCategories,
                R.id.layout_shopping_cart_items, R.id.recyclelist_layout_favorite, R.id.more_LinearLayout};
        assertEquals(views.length, adapter.getCount());
        for (int i = 0; i < views.length; i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            View page = adapter.getCachedFragment(i).getView();
            assertNotNull("tab " + i, page);
            assertNotNull("tab " + i, page.findViewById(views[i]));
        }
    }

    @Test
    public void aRefusedKeyShowsTheReplysMessage() throws Exception {
        backend.data.put("api_key", "another-key");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView error = (TextView) welcome.findViewById(R.id.welcome_error);
        waitFor(error::isShown);
        assertEquals("Unknown api key", error.getText().toString());
    }

    @Test
    public void contactUsShowsBackendDetailsRetriesAfterErrorAndDials() throws Exception {
        int port = new URL(app.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).getString("base_url", "")).getPort();
        backend.stop();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        View error = contact.findViewById(R.id.error_CategoriesPage);
        TextView address = (TextView) contact.findViewById(R.id.txtView_reach_us_at_address);
        TextView number = (TextView) contact.findViewById(R.id.txtView_contact_number);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, contact.findViewById(R.id.layout_contact_number).getVisibility());

        backend.start(port);
        contact.findViewById(R.id.error_screen_retry_btn).performClick();
        waitFor(() -> number.getText().length() > 0);
        JSONObject details = backend.data.getJSONObject("contact_us");
        assertEquals(details.getString("contact_address"), address.getText().toString());
        assertEquals(details.getString("contact_number"), number.getText().toString());
        assertEquals(View.GONE, error.getVisibility());

        contact.findViewById(R.id.layout_contact_number).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(contact).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(contact).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        contact.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + details.getString("contact_number").replace("-", ""), call.getDataString());
    }

    @Test
    public void aboutUsOpensWithItsText() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(found, about.getString(R.string.about_us_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertEquals(View.VISIBLE, found.get(0).getVisibility());
    }

    @Test
    public void bankDepositShowsARowPerDetailAndConfirmOpensThankYou() throws Exception {
        JSONObject detail = new JSONObject().put("Bank", "First Town Bank").put("Account", "0012 3456 78").put("Reference", "Order 1042");
        Intent intent = new Intent(app, BankDepositActivity.class).putExtra("bank_deposit_detail", detail.toString())
                .putExtra("payment_amount", 49.5f).putExtra("orderId", "1042");
        BankDepositActivity deposit = Robolectric.buildActivity(BankDepositActivity.class, intent).setup().get();
        LinearLayout rows = (LinearLayout) deposit.findViewById(R.id.linearLayout_below_list);
        assertEquals(detail.length(), rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            String label = ((TextView) rows.getChildAt(i).findViewById(R.id.textview_label)).getText().toString();
            assertEquals(detail.getString(label), ((TextView) rows.getChildAt(i).findViewById(R.id.textview_value)).getText().toString());
        }

        deposit.findViewById(R.id.confirm_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent thanks = shadowOf(deposit).getNextStartedActivity();
        assertEquals(ThankYouActivity.class.getName(), thanks.getComponent().getClassName());
        assertEquals(49.5f, thanks.getFloatExtra("payment_amount", 0f), 0f);
        assertEquals("1042", thanks.getStringExtra("orderId"));
        assertTrue(deposit.isFinishing());
    }

    @Test
    public void aScreenViewReachesTheBackendAsAnalyticsWhenTheStartsSettingsSayTracking() {
        start();
        waitFor(() -> app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).contains("GOOGLE_ANALYTICS_RESPONSE"));
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        String screen = about.getString(R.string.about_us_screen);
        waitFor(() -> {
            JSONArray items = backend.received("analytics");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item.optString("type").equals("screen") && item.optString("name").equals(screen)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anErrorReachesTheBackendAsAReport() {
        FeaturePagerAdapter adapter = (FeaturePagerAdapter) ((ViewPager) start().findViewById(R.id.pager)).getAdapter();
        assertEquals(null, adapter.getItem(99));
        waitFor(() -> backend.received("error_report").toString().contains("\"class_name\":\"FeaturePagerAdapter\""));
    }
}
