package com.normevo.store787;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.normevo.store787.activities.HostActivity;
import com.normevo.store787.adapters.FeaturePagerAdapter;
import com.normevo.store787.common.AppHost;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The main screen: one tab for each feature of the init reply.
 */
public class MainMenuTypeThree extends HostActivity implements AppHost {

    /** Set when a screen asks for another tab; cleared by the tab that shows. */
    public static boolean isTabSwitchRequested = false;
    public static String requestedTabName = "";
    /** Set when the tabs' data must be loaded again. */
    public static boolean refreshRequired = false;
    public static boolean pendingRefresh = false;
    /** The config of the tab on screen. */
    public static String currentConfig = "";

    private ViewPager pager;
    private JSONArray features;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        try {
            features = new JSONArray(getIntent().getStringExtra("features"));
        } catch (JSONException | NullPointerException e) {
            features = new JSONArray();
        }
        pager = (ViewPager) findViewById(R.id.pager);
        final FeaturePagerAdapter adapter = new FeaturePagerAdapter(getSupportFragmentManager(), this, features);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentConfig = features.optJSONObject(position).optString("config");
                updateTitle(features.optJSONObject(position).optString("feature_name"));
            }
        });
        if (features.length() > 0) {
            currentConfig = features.optJSONObject(0).optString("config");
            updateTitle(features.optJSONObject(0).optString("feature_name"));
        }
    }

    @Override
    public void performAction(String featureConfig, String action) {
        for (int i = 0; i < features.length(); i++) {
            if (featureConfig.equalsIgnoreCase(features.optJSONObject(i).optString("config"))) {
                isTabSwitchRequested = true;
                requestedTabName = featureConfig;
                pager.setCurrentItem(i);
                return;
            }
        }
    }

    @Override
    public void updateCartCount() {
        invalidateOptionsMenu();
    }

    @Override
    public void refreshLoginState() {
        invalidateOptionsMenu();
    }
}
