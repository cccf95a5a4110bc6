/*
 * Routes each request code to the code that answers it and builds those answers. handleMessage
 * handles codes 1, 41 and 21 itself and offers every other code to the catalog, product, cart and
 * account request classes in turn. call sends a backend request and turns its JSON answer, or its
 * failure, into a reply Bundle tagged with the same code. settings builds a reply from AppConfig
 * instead of the network. send delivers the reply to msg.replyTo. The single instance also holds
 * the init reply's app_details, which formatPrice uses for the currency symbol.
 */
package com.normevo.store787.providers;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.Fragment;

import com.normevo.store787.R;
import com.normevo.store787.fragments.CategoriesFragment;
import com.normevo.store787.fragments.HomeFragment;
import com.normevo.store787.fragments.MoreFragment;
import com.normevo.store787.fragments.ProfilePageFragment;
import com.normevo.store787.fragments.ShoppingCartFragment;
import com.normevo.store787.services.AnalyticsHandler;
import com.normevo.store787.services.InitHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.Locale;
import java.util.concurrent.Callable;

import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.Category;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.network.ApiClient;
import plobalapps.android.baselib.network.ResponseHandler;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * The request router of ShopifyService and the app's helper: each request code calls the backend,
 * turns its reply into what the screens read and answers msg.replyTo with the same code.
 */
public class AppDetailsProvider {

    /**
     * A single shared instance. getInstance creates it and send and report rely on it.
     */
    private static AppDetailsProvider instance;
    private Context context;
    private JSONObject appDetails = new JSONObject();
    private final CatalogRequests catalogRequests = new CatalogRequests(this);
    private final ProductRequests productRequests = new ProductRequests(this);
    private final CartRequests cartRequests = new CartRequests(this);
    private final AccountRequests accountRequests = new AccountRequests(this);

    /** Fills the reply from the backend's JSON answer. */
    interface Reply {
        void fill(JSONObject response, Bundle reply) throws Exception;
    }

    private AppDetailsProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppDetailsProvider getInstance(Context context) {
        if (instance == null) {
            instance = new AppDetailsProvider(context);
        }
        // Refreshed on every call, and always with the application context, never an activity.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public boolean handleMessage(Message msg) {
        final Messenger replyTo = msg.replyTo;
        final Bundle data = new Bundle(msg.getData());
        final int what = msg.what;
        switch (what) {
            case 1:
                new InitHandler(replyTo, context, keys()).sendInit();
                return true;
            case 41:
                new AnalyticsHandler(replyTo, context, keys()).sendAnalytics();
                return true;
            case 21:
                call("contact_us", null, what, replyTo, (response, reply) -> reply.putString("TAG", response.toString()));
                return true;
            default:
                // The first class that returns true claims the code. A code that none of them
                // claims returns false.
                return catalogRequests.handle(what, data, replyTo) || productRequests.handle(what, data, replyTo)
                        || cartRequests.handle(what, data, replyTo) || accountRequests.handle(what, data, replyTo);
        }
    }

    private JSONObject keys() {
        JSONObject params = new JSONObject();
        try {
            params.put("api_key", context.getString(R.string.api_key));
            params.put("app_id", context.getString(R.string.app_id));
        } catch (Exception e) {
            report(this, e);
        }
        return params;
    }

    Context context() {
        return context;
    }

    /**
     * The path is appended as it is, so a stored base URL must end with a slash for "orders" to
     * form a valid path.
     */
    String baseUrl() {
        return context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).getString("base_url", "");
    }

    /**
     * Sends path (GET, or POST when body is given) to the backend; on a JSON answer the reply
     * holds REQUEST_STATUS true and what fill puts in, else REQUEST_STATUS false and [message].
     */
    void call(String path, JSONObject body, final int what, final Messenger replyTo, final Reply fill) {
        // Every request carries the API key and app id headers. A null body sends GET, any other
        // body sends POST.
        ApiClient client = new ApiClient(new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A body that is not valid JSON, or a fill that throws, ends in a REQUEST_STATUS
                // false reply carrying the exception's message.
                answer(() -> new JSONObject(new String(responseBody, "UTF-8")), what, replyTo, fill);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Bundle reply = new Bundle();
                reply.putBoolean("REQUEST_STATUS", false);
                // check_internet is the default message. A JSON error body's message replaces it.
                String message = context.getString(R.string.check_internet);
                try {
                    if (responseBody != null) {
                        message = new JSONObject(new String(responseBody, "UTF-8")).optString("message", message);
                    }
                } catch (Exception e) {
                    report(AppDetailsProvider.this, e);
                }
                reply.putString(context.getString(R.string.message), message);
                send(replyTo, what, reply);
            }
        });
        client.addHeader("Api-Key", context.getString(R.string.api_key));
        client.addHeader("App-Id", context.getString(R.string.app_id));
        if (body == null) {
            client.sendRequest(baseUrl() + path);
        } else {
            client.sendRequest(baseUrl() + path, body);
        }
    }

    /**
     * Answers at once from the init reply's settings (AppConfig), for the requests that only carry
     * settings: no round trip, so they never fail for the network.
     */
    void settings(int what, Messenger replyTo, Reply fill) {
        // If AppConfig.instance is not yet set, the exception is caught in answer and the reply
        // fails.
        answer(() -> AppConfig.instance.getSettings(), what, replyTo, fill);
    }

    private void answer(Callable<JSONObject> response, int what, Messenger replyTo, Reply fill) {
        Bundle reply = new Bundle();
        try {
            // REQUEST_STATUS true is added only after fill returns. A fill that throws partway
            // leaves any keys it already added, next to REQUEST_STATUS false.
            fill.fill(response.call(), reply);
            reply.putBoolean("REQUEST_STATUS", true);
        } catch (Exception e) {
            reply.putBoolean("REQUEST_STATUS", false);
            // String.valueOf turns a null exception message into "null", so the message key is
            // always set.
            reply.putString(context.getString(R.string.message), String.valueOf(e.getMessage()));
        }
        send(replyTo, what, reply);
    }

    static void send(Messenger replyTo, int what, Bundle reply) {
        // With no replyTo the reply is dropped without a trace.
        if (replyTo == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        message.setData(reply);
        try {
            replyTo.send(message);
        } catch (Exception e) {
            instance.report(instance, e);
        }
    }

    /** Reports a caught error to the backend, as the screens do. */
    void report(Object source, Exception e) {
        new ErrorReportTask(context, e, context.getString(R.string.app_id), context.getString(R.string.api_key),
                source.getClass().getSimpleName()).execute();
    }

    /** Reports e and answers what with REQUEST_STATUS false, so that the screen leaves its loading state. */
    void fail(Object source, Exception e, int what, Messenger replyTo) {
        report(source, e);
        Bundle reply = new Bundle();
        reply.putBoolean("REQUEST_STATUS", false);
        reply.putString(context.getString(R.string.message), String.valueOf(e.getMessage()));
        send(replyTo, what, reply);
    }

    /** The tab fragment for a feature of the init reply, by its config. */
    public Fragment createFragment(JSONObject feature) {
        // A missing config reads as "", and any unknown config falls back to HomeFragment.
        String config = feature.optString("config");
        if (config.equals(context.getString(R.string.config_shop_categories))) {
            return new CategoriesFragment();
        } else if (config.equals(context.getString(R.string.config_shop_cart))) {
            return new ShoppingCartFragment();
        } else if (config.equals(context.getString(R.string.config_shop_profile))) {
            return new ProfilePageFragment();
        } else if (config.equals(context.getString(R.string.config_shop_more))) {
            return new MoreFragment();
        }
        return new HomeFragment();
    }

    /** The product a product-type banner points at: its url holds the product id. */
    public Product getProduct(Banner banner) {
        Product product = new Product();
        // The banner's url is used as the product id. Only the id and the title are set.
        product.setId(banner.getUrl());
        product.setTitle(banner.getTitle());
        return product;
    }

    /** The product a product-type category points at: its url holds the product id. */
    public Product getProduct(Category category) {
        Product product = new Product();
        // The same mapping as for a banner.
        product.setId(category.getUrl());
        product.setTitle(category.getTitle());
        return product;
    }

    public void setAppDetails(JSONObject appDetails) {
        // Until this is called, appDetails is an empty object, so formatPrice uses "$".
        this.appDetails = appDetails;
    }

    /** The init reply's app_details. */
    public JSONObject getAppDetails() {
        return appDetails;
    }

    public String formatPrice(String price) {
        try {
            // "3" becomes "$3.00" under the default symbol, and text that does not parse, such as
            // "abc", is returned unchanged.
            return appDetails.optString("currency_symbol", "$") + String.format(Locale.US, "%.2f", Double.parseDouble(price));
        } catch (NumberFormatException e) {
            return price;
        }
    }
}
