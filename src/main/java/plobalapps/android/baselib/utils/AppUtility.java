/*
 * Singleton helper. trackScreen and trackEvent build a JSON event and hand it to send, which posts
 * it to the backend only when a base URL is stored and the saved analytics settings have tracking
 * on. The colour getters prefer AppConfig.instance and fall back to the app's colour values. The
 * remaining methods validate or format user input.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;

import com.normevo.store787.R;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.Locale;

import plobalapps.android.baselib.network.ApiClient;
import plobalapps.android.baselib.network.ResponseHandler;

/**
 * Screen and event tracking sent to the backend (when its analytics settings say tracking), colours
 * and small formatting helpers.
 */
public class AppUtility {

    private static AppUtility instance;
    private final Context context;

    private AppUtility(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppUtility getInstance(Context context) {
        if (instance == null) {
            instance = new AppUtility(context);
        }
        return instance;
    }

    public void trackScreen(String screenName) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", "screen");
            event.put("name", screenName);
            send(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void trackEvent(String category, String action, String label, long value) {
        // The short form sends an empty name.
        trackEvent(category, action, label, value, "");
    }

    public void trackEvent(String category, String action, String label, long value, String name) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", "event");
            event.put("name", name);
            event.put("category", category);
            event.put("action", action);
            event.put("label", label);
            event.put("value", value);
            send(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void send(JSONObject event) throws Exception {
        // An empty stored base URL means the address is not known yet, and nothing is sent.
        String baseUrl = context.getSharedPreferences("BaseUrlPreference", Context.MODE_PRIVATE).getString("base_url", "");
        // the analytics settings that the start fetched (request 41); none yet means no tracking
        String settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("GOOGLE_ANALYTICS_RESPONSE", "{}");
        // Needs both a base URL and tracking set to true; stored text that does not parse throws,
        // and the caller's catch swallows it.
        if (TextUtils.isEmpty(baseUrl) || !new JSONObject(settings).optBoolean("tracking")) {
            return;
        }
        // The callbacks are empty, so the event is sent and forgotten and its outcome ignored.
        ApiClient client = new ApiClient(new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
        client.addHeader("Api-Key", context.getString(R.string.api_key));
        client.addHeader("App-Id", context.getString(R.string.app_id));
        // The path is appended as is, so the stored base URL must end with a slash for the join to
        // reach the analytics path.
        client.sendRequest(baseUrl + "analytics", event);
    }

    public int getThemeColor() {
        // A configured hex string wins when present; parseColor turns "#336699" into an opaque
        // ARGB int.
        if (AppConfig.instance != null && !TextUtils.isEmpty(AppConfig.instance.getThemeColor())) {
            return Color.parseColor(AppConfig.instance.getThemeColor());
        }
        return ContextCompat.getColor(context, R.color.theme_color);
    }

    public int getToolbarColor() {
        if (AppConfig.instance != null && !TextUtils.isEmpty(AppConfig.instance.getToolbarColor())) {
            return Color.parseColor(AppConfig.instance.getToolbarColor());
        }
        return ContextCompat.getColor(context, R.color.toolbar_color);
    }

    /** The amount with two decimals, e.g. "12.5" gives "12.50". */
    public String formatAmount(String amount) {
        // Locale.US forces a dot separator whatever the device locale; "3.456" gives "3.46", and a
        // non-number throws NumberFormatException.
        return String.format(Locale.US, "%.2f", Double.parseDouble(amount));
    }

    public String getUserId() {
        return AppPreferences.getInstance(context).getUserId();
    }

    public boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** 10 to 13 digits, with an optional leading +. */
    public boolean isValidMobile(String mobile) {
        // "+1234567890" passes, while spaces, dashes or only 9 digits fail.
        return mobile != null && mobile.matches("\\+?[0-9]{10,13}");
    }
}
