/*
 * Checks the start and the screens it reaches: WelcomeActivity must start MainMenuTypeThree, whose
 * tabs, toolbar title, cart badge, search and cart follow the backend's init reply. The other
 * tests cover a refused api key, contact details with an error and retry and the call permission,
 * analytics sent to the backend for a screen view, and an error report for a tab with no name.
 * starting returns the controller so that a test can pause and resume the main screen.
 */
package com.normevo.store787;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.normevo.store787.activities.AboutUsActivity;
import com.normevo.store787.activities.ContactUsActivity;
import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.SearchProductActivity;
import com.normevo.store787.activities.WelcomeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start's jobs. */
public class StartJobsTest extends ShopTestBase {

    private ActivityController<MainMenuTypeThree> starting() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        // The welcome screen must go straight to MainMenuTypeThree; any other next screen fails
        // here.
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
        // There is one tab per feature in the backend data, titled by its feature_name in the same
        // order.
        assertEquals(features.length(), pager.getAdapter().getCount());
        for (int i = 0; i < features.length(); i++) {
            assertEquals(features.getJSONObject(i).getString("feature_name"), pager.getAdapter().getPageTitle(i));
        }
        // the toolbar names the tab on screen
        assertEquals("Home", main.getSupportActionBar().getTitle());
        // The toolbar title follows the tab on screen, so moving to tab 1 changes it.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Categories", main.getSupportActionBar().getTitle());
        // a screen that comes back shows the cart's count
        CartJobsTest.add("p06", 0, 2);
        CartJobsTest.add("p22", 0, 1);
        // The badge is read again on resume, so pausing and resuming shows the items added after
        // the screen was built.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", ((TextView) main.findViewById(R.id.cart_custom_menu_textView)).getText().toString());
        // the toolbar's search and cart
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_search));
        assertEquals(SearchProductActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.action_cart).performClick();
        Intent cart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivityContainer.class.getName(), cart.getComponent().getClassName());
        // The toolbar cart opens container 2, the same container the product screen uses for its
        // cart.
        assertEquals("2", new JSONObject(cart.getStringExtra("feature_details")).getString("container_id"));
    }

    @Test
    public void aRefusedKeyShowsTheReplysMessage() throws Exception {
        // The backend now expects another key, so the app's requests are refused and the reply's
        // message is shown.
        backend.data.put("api_key", "another-key");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        TextView error = (TextView) welcome.findViewById(R.id.welcome_error);
        waitFor(error::isShown);
        assertEquals("Unknown api key", error.getText().toString());
    }

    @Test
    public void contactUsShowsBackendDetailsRetriesAfterErrorAndDials() throws Exception {
        // The port is read before stopping so that the backend can be restarted where base_url
        // still points.
        int port = new URL(app.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).getString("base_url", "")).getPort();
        backend.stop();
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        View error = contact.findViewById(R.id.error_CategoriesPage);
        TextView address = (TextView) contact.findViewById(R.id.txtView_reach_us_at_address);
        TextView number = (TextView) contact.findViewById(R.id.txtView_contact_number);
        // Advances the looper by 3 s so that any timed retry or timeout in the request runs before
        // the error check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // Without details, the contact number row is hidden along with the error showing.
        assertEquals(View.GONE, contact.findViewById(R.id.layout_contact_number).getVisibility());

        backend.start(port);
        // Retry must reload the details, show them and hide the error again.
        contact.findViewById(R.id.error_screen_retry_btn).performClick();
        waitFor(() -> number.getText().length() > 0);
        JSONObject details = backend.data.getJSONObject("contact_us");
        assertEquals(details.getString("contact_address"), address.getText().toString());
        assertEquals(details.getString("contact_number"), number.getText().toString());
        assertEquals(View.GONE, error.getVisibility());

        contact.findViewById(R.id.layout_contact_number).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(contact).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity, which is consumed here
        // so the next check sees the call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(contact).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The result is passed to the activity by hand, with request code 1, after the permission
        // has been granted.
        contact.onRequestPermissionsResult(1, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials the number with its hyphens removed.
        assertEquals("tel:" + details.getString("contact_number").replace("-", ""), call.getDataString());
    }

    @Test
    public void aScreenViewReachesTheBackendAsAnalyticsWhenTheStartsSettingsSayTracking() {
        start();
        // The saved analytics reply shows that the start's settings have been read before About us
        // opens.
        waitFor(() -> app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).contains("GOOGLE_ANALYTICS_RESPONSE"));
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        String screen = about.getString(R.string.about_us_screen);
        waitFor(() -> {
            JSONArray items = backend.received("analytics");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Only a screen item whose name is the About us screen string counts; other items
                // are skipped.
                if (item.optString("type").equals("screen") && item.optString("name").equals(screen)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void anErrorReachesTheBackendAsAReport() throws Exception {
        // the second tab has no feature_name: the tab strip asks for its title beside the first
        backend.data.getJSONArray("features").getJSONObject(1).remove("feature_name");
        start();
        waitFor(() -> backend.received("error_report").toString().contains("\"class_name\":\"FeaturePagerAdapter\""));
    }
}
