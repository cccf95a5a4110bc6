package com.normevo.store787.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.normevo.store787.R;
import com.normevo.store787.common.AppHost;
import com.normevo.store787.fragments.CheckoutWebViewFragment;
import com.normevo.store787.fragments.MorePageFragment;
import com.normevo.store787.fragments.ProfilePageFragment;
import com.normevo.store787.fragments.ShoppingCartFragment;

import org.json.JSONObject;

import plobalapps.android.baselib.utils.ErrorReportTask;

/**
 * Shows one feature outside the tabs: checkout (1), cart (2), info page (3), web page (4) or
 * favourites (5), as described by the `feature_details` extra.
 */
public class MainActivityContainer extends HostActivity implements AppHost {

    private ShoppingCartFragment cartFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_container);
        try {
            JSONObject featureDetails = new JSONObject(getIntent().getStringExtra("feature_details"));
            updateTitle(featureDetails.optString("feature_name"));
            if (savedInstanceState != null) {
                return;
            }
            Bundle args = new Bundle(getIntent().getExtras());
            String containerId = featureDetails.optString("container_id");
            Fragment fragment;
            if (containerId.equals("1")) {
                fragment = new CheckoutWebViewFragment();
            } else if (containerId.equals("2")) {
                fragment = new ShoppingCartFragment();
            } else if (containerId.equals("5")) {
                fragment = new ProfilePageFragment();
            } else {
                if (containerId.equals("4")) {
                    // MorePageFragment loads elements_json.url.
                    JSONObject elements = featureDetails.getJSONObject("elements_json");
                    elements.put("url", elements.getString("webview_url"));
                    args.putString("feature_details", featureDetails.toString());
                }
                fragment = new MorePageFragment();
            }
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_container, fragment).commit();
        } catch (Exception e) {
            new ErrorReportTask(this, e, getString(R.string.app_id), getString(R.string.api_key),
                    getClass().getSimpleName()).execute();
        }
    }

    public void setCartFragment(ShoppingCartFragment cartFragment) {
        this.cartFragment = cartFragment;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The cart starts the coupon login (303) from this activity, so its result is passed on.
        if (requestCode == 303 && cartFragment != null) {
            cartFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * This screen holds a single feature, so there is no tab to switch to.
     */
    @Override
    public void performAction(String featureConfig, String action) {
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
