/*
 * Read-only wrapper over the settings JSON. Each getter reads one key with org.json's opt methods,
 * so a missing or wrongly typed key yields "" or false instead of throwing.
 */
package plobalapps.android.baselib.utils;

import org.json.JSONObject;

/**
 * The settings object of the init reply. Keys read: store_name, store_id, platform, deep_link,
 * option_filtering, my_account_webview, analytics_prefix, event_label, theme_color, toolbar_color,
 * and the screens' settings that the router answers from (sort_options and the *_config objects).
 */
public class AppConfig {

    /**
     * Shared slot that stays null until a caller assigns it; while it is null, AppUtility falls
     * back to its own colour values.
     */
    public static AppConfig instance;

    private final JSONObject settings;

    public AppConfig(JSONObject settings) {
        this.settings = settings;
    }

    public String getStoreName() {
        return settings.optString("store_name");
    }

    public String getStoreId() {
        return settings.optString("store_id");
    }

    public String getPlatformName() {
        return settings.optString("platform");
    }

    public boolean isDeepLinkEnabled() {
        return settings.optBoolean("deep_link");
    }

    public boolean isOptionFilteringEnabled() {
        return settings.optBoolean("option_filtering");
    }

    public boolean isMyAccountWebView() {
        return settings.optBoolean("my_account_webview");
    }

    public String getAnalyticsPrefix() {
        return settings.optString("analytics_prefix");
    }

    public String getEventLabel() {
        return settings.optString("event_label");
    }

    /** "#RRGGBB", or "" when not set. */
    public String getThemeColor() {
        return settings.optString("theme_color");
    }

    public String getToolbarColor() {
        return settings.optString("toolbar_color");
    }

    /**
     * Returns the wrapped object itself, so any change made to it shows in every getter.
     */
    public JSONObject getSettings() {
        return settings;
    }
}
