/*
 * Opens ProductDetailsActivity for a product given by id alone and checks what it shows once the
 * full product arrives from the backend: title, images, seller, description, option choices,
 * prices and stock. It also covers links in the description, adding to the cart, an unknown
 * product, full-screen images, the size chart and the enquiry form. The open helpers wait for the
 * product title before returning, and pick clicks an option value by its view tag and lets the
 * main looper apply it, so each assertion sees the updated screen. Backend data is edited before
 * opening when a test needs a different product.
 */
package com.normevo.store787;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normevo.store787.activities.MainActivityContainer;
import com.normevo.store787.activities.ProductDetailsActivity;
import com.normevo.store787.activities.ProductFullScreenActivity;
import com.normevo.store787.activities.WebViewTitleActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.CartDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Product details against the backend stand-in. */
public class ProductJobsTest extends ShopTestBase {

    @Before
    public void settings() throws Exception {
        AppConfig.instance = new AppConfig(backend.data.getJSONObject("settings"));
    }

    private ProductDetailsActivity open(String id) throws Exception {
        // -1 means no variant is named, so the screen picks its own starting variant.
        return open(id, -1);
    }

    /** Opens the details of a product known by id only, on a variant's index (-1: none), and waits for the full product. */
    private ProductDetailsActivity open(String id, int variant) throws Exception {
        // The product carries only its id, so everything shown must come from the backend's reply.
        Product product = new Product();
        product.setId(id);
        Intent intent = new Intent(app, ProductDetailsActivity.class).putExtra("TAG", product).putExtra("ID", variant);
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().get();
        // The title is filled only after the product reply, which makes it a sign that loading is
        // done.
        waitFor(() -> text(activity, R.id.txt_product_title).length() > 0);
        // Replies that land after the title get a short pause to arrive, and idle then runs
        // whatever they posted to the main thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(ProductDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pick(ProductDetailsActivity activity, int option, String value) {
        // Each child of this layout is one option row, in option order; the value's view is found
        // by its tag, which is the value text.
        LinearLayout options = (LinearLayout) activity.findViewById(R.id.activity_product_options_LinearLayout);
        options.getChildAt(option).findViewWithTag(value).performClick();
        // Runs the work the click posted, so prices and buttons are updated before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailsShowTheFullProductAndPickedVariant() throws Exception {
        ProductDetailsActivity activity = open("p01");
        assertEquals("Linen Summer Dress", text(activity, R.id.txt_product_title));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager_product_images)).getAdapter().getCount());
        assertEquals("Sold by: Aspen", text(activity, R.id.txt_product_sold_by));
        // The description is loaded as HTML data with a style block appended after the product's
        // own text.
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.txt_description_value)).getLastLoadDataWithBaseURL().data
                .startsWith("<p>Linen Summer Dress by Aspen.</p><style>table{width:100%"));
        // the More info section shows on every open, as its settings say
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, open("p01").findViewById(R.id.layout_more_info).getVisibility());
        }

        // Option 0 is colour and option 1 is size; the Blue and 34 pair must resolve to one
        // variant with its own price, code and shipping.
        pick(activity, 0, "Blue");
        pick(activity, 1, "34");
        assertEquals("$41.00", text(activity, R.id.txt_price_discounted));
        assertEquals("$51.00", text(activity, R.id.txt_price_mrp));
        assertEquals("Product code: ASP-LSD-BLU-34", text(activity, R.id.txt_product_code));
        assertEquals("$4.50", text(activity, R.id.shipping_charges_product_details_value_textview));
        assertTrue(activity.findViewById(R.id.btn_add_to_cart).isEnabled());

        // Switching only the size to 32 selects a variant with no stock, which disables the button
        // and relabels it.
        pick(activity, 1, "32");
        assertFalse(activity.findViewById(R.id.btn_add_to_cart).isEnabled());
        assertEquals("Out of stock", text(activity, R.id.btn_add_to_cart));
    }

    @Test
    public void detailsOpenOnTheVariantTheCallerNames() throws Exception {
        // Variant index 1 is passed through the ID extra, and the discounted price is checked
        // without picking any option.
        assertEquals("$41.00", text(open("p01", 1), R.id.txt_price_discounted));
    }

    @Test
    public void aMailLinkInADescriptionPageOpensOutside() throws Exception {
        // A description that is only a URL is loaded as a page rather than as HTML data.
        backend.data.getJSONObject("catalog").getJSONArray("products").getJSONObject(0)
                .put("description", "https://shop.normevo.example/products/p01");
        ProductDetailsActivity activity = open("p01");
        WebView description = activity.findViewById(R.id.txt_description_value);
        waitFor(() -> shadowOf(description).getLastLoadedUrl() != null);
        assertTrue(shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "mailto:shop@example.com"));
        // Overriding the mailto link must hand it to an outside activity with the same address as
        // its data.
        assertEquals("mailto:shop@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void addToCartAfterConfirmingThenGoToCart() throws Exception {
        ProductDetailsActivity activity = open("p01");
        pick(activity, 0, "Red");
        activity.findViewById(R.id.btn_add_to_cart).performClick();
        // Adding with only a colour picked is refused with a toast, and nothing is added yet.
        assertEquals("Please Select Size", ShadowToast.getTextOfLatestToast());

        pick(activity, 1, "34");
        activity.findViewById(R.id.btn_add_to_cart).performClick();
        // The add needs a confirming dialog, accepted here with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once added, the button turns into a link to the cart, and the toolbar badge shows one
        // item.
        waitFor(() -> text(activity, R.id.btn_add_to_cart).equals("Go to cart"));
        assertEquals(1, CartDatabase.getInstance(app).getCartItems().size());
        assertEquals("p01-v2", CartDatabase.getInstance(app).getCartItems().get(0).getVariantId());
        assertEquals("1", text(activity, R.id.cart_custom_menu_textView));

        activity.findViewById(R.id.btn_add_to_cart).performClick();
        Intent cart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivityContainer.class.getName(), cart.getComponent().getClassName());
        // The cart opens as MainActivityContainer, whose feature details JSON names container 2.
        assertTrue(cart.getStringExtra("feature_details").contains("\"container_id\":\"2\""));
    }

    @Test
    public void anUnknownProductOffersToTryAgain() {
        Product product = new Product();
        product.setId("p99");
        // p99 is not in the backend's catalog, so loading fails and the screen offers a retry
        // dialog.
        Robolectric.buildActivity(ProductDetailsActivity.class, new Intent(app, ProductDetailsActivity.class).putExtra("TAG", product)).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .getText().toString().equals("Try Again"));
    }

    @Test
    public void imageTapOpensFullScreenAndSizeChartOpensItsPage() throws Exception {
        ProductDetailsActivity activity = open("p01");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager_product_images);
        // false jumps without the smooth scroll, so the second page is current at once.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Image pages are tagged with their index; tapping page 1 opens full screen on that same
        // index.
        pager.findViewWithTag(1).performClick();
        Intent images = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductFullScreenActivity.class.getName(), images.getComponent().getClassName());
        ProductFullScreenActivity full = Robolectric.buildActivity(ProductFullScreenActivity.class, images).setup().get();
        ViewPager fullPager = (ViewPager) full.findViewById(R.id.full_screen_pager);
        assertEquals(2, fullPager.getAdapter().getCount());
        assertEquals(1, fullPager.getCurrentItem());

        // The size chart link opens WebViewTitleActivity, which must load exactly the URL it was
        // given.
        activity.findViewById(R.id.product_details_size_char_tv).performClick();
        Intent chart = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewTitleActivity.class.getName(), chart.getComponent().getClassName());
        String url = chart.getStringExtra("url");
        WebViewTitleActivity page = Robolectric.buildActivity(WebViewTitleActivity.class, chart).setup().get();
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview_title_webview)).getLastLoadedUrl());
    }

    @Test
    public void enquiryIsSentAndConfirmedAndAnEmptyNameIsRefused() throws Exception {
        // Product p20 is set up for enquiries, so its add-to-cart button reads Send enquiry.
        ProductDetailsActivity activity = open("p20");
        assertEquals("Send enquiry", text(activity, R.id.btn_add_to_cart));
        activity.findViewById(R.id.btn_add_to_cart).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.enquiry_email_et)).setText("ann@example.com");
        ((EditText) form.findViewById(R.id.enquiry_mobile_et)).setText("5550107878");
        ((EditText) form.findViewById(R.id.enquiry_message_et)).setText("Is it washable?");
        View submit = form.findViewById(R.id.editaddressactivity_submit_button);
        // The name field is left empty, so submit is refused with a toast and the form stays open.
        submit.performClick();
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.enquiry_name_et)).setText("Ann");
        submit.performClick();
        // The form closes only after the backend's reply, so the test waits before reading the
        // toast.
        waitFor(() -> !form.isShowing());
        assertEquals("Your enquiry has been sent successfully.", ShadowToast.getTextOfLatestToast());
        // Exactly one enquiry is received, so the refused submit sent nothing.
        assertEquals(1, backend.received("enquiry").length());
        assertEquals("Ann", backend.received("enquiry").getJSONObject(0).getString("name"));
        assertEquals("p20", backend.received("enquiry").getJSONObject(0).getString("product_id"));
    }
}
