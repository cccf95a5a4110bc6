package com.normevo.store787;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.normevo.store787.activities.HostActivity;
import com.normevo.store787.adapters.FeaturePagerAdapter;
import com.normevo.store787.common.AppHost;
import com.normevo.store787.fragments.ShoppingCartFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plobalapps.android.baselib.utils.AppPreferences;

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
    private FeaturePagerAdapter adapter;
    private JSONArray features;
    /** The login state the tabs were made for. */
    private boolean loggedIn;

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
        adapter = new FeaturePagerAdapter(getSupportFragmentManager(), this, features);
        loggedIn = AppPreferences.getInstance(this).isLoggedIn();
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

    /** The toolbar shows the tab on screen, whichever title the tab strip asks the adapter for. */
    @Override
    public void updateTitle(String title) {
        JSONObject current = pager == null ? null : features.optJSONObject(pager.getCurrentItem());
        super.updateTitle(current != null ? current.optString("feature_name") : title);
    }

    /** A login or logout on another screen (e.g. the login screen) remakes the tabs. */
    @Override
    protected void onResume() {
        super.onResume();
        if (loggedIn != AppPreferences.getInstance(this).isLoggedIn()) {
            refreshLoginState();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cart tab starts the coupon login (303) from this activity, so its result is passed on.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (requestCode == 303 && fragment instanceof ShoppingCartFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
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

    /** Every tab is made anew, so each loads its data for the new login state. */
    @Override
    public void refreshLoginState() {
        invalidateOptionsMenu();
        loggedIn = AppPreferences.getInstance(this).isLoggedIn();
        adapter.beginRefresh();
        adapter.notifyDataSetChanged();
        adapter.endRefresh();
    }
}
