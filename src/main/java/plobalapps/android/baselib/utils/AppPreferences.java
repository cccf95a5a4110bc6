/*
 * Singleton over one private SharedPreferences file. Setters write asynchronously with apply, and
 * getters read the stored values back with "" or false as defaults.
 */
package plobalapps.android.baselib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * The device's ids and the signed-in user, kept in SharedPreferences.
 */
public class AppPreferences {

    /**
     * Created once from the application context, so later getInstance calls ignore their argument.
     */
    private static AppPreferences instance;
    private final Context context;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /** A random token made once per install. */
    public String getDeviceToken() {
        // Made on first read and then stored, so the same token comes back until the app's data is
        // cleared.
        String token = preferences.getString("device_token", "");
        if (token.isEmpty()) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("device_token", token).apply();
        }
        return token;
    }

    public String getMacId() {
        // Returns the system's ANDROID_ID and turns a null result into "".
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String getUserId() {
        return preferences.getString("user_id", "");
    }

    public void setUserId(String userId) {
        preferences.edit().putString("user_id", userId).apply();
    }

    /**
     * Reads false until setLoggedIn(true) has been stored.
     */
    public boolean isLoggedIn() {
        return preferences.getBoolean("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean("logged_in", loggedIn).apply();
    }

    public String getEmail() {
        return preferences.getString("email", "");
    }

    public void setEmail(String email) {
        preferences.edit().putString("email", email).apply();
    }
}
